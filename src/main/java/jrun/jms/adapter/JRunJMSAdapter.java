package jrun.jms.adapter;

import java.util.ArrayList;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.NamingException;

import jrun.jms.JRunJMSConstants;
import jrun.jms.core.client.JmsClientConstants;
import jrun.jms.core.client.JmsConnectionMetaData;
import jrun.jms.core.client.JmsDestination;
import jrun.jms.core.client.JmsQueue;
import jrun.jms.core.client.JmsTopic;
import jrun.jms.core.config.ConfigurationManagerService;
import jrun.jms.core.config.ConnectionFactoryMetaData;
import jrun.jms.core.config.JRunJMSMetaData;
import jrun.jms.core.messagemgr.MessageManagerService;
import jrun.jms.wrapper.JMSServiceWrapper;
import jrun.naming.JndiSecurityHelper;

import solberel.kernel.ServicePartition;
import solberel.util.RB;

/**
 * The JMS adapter service (JMSAdapter) of the server's own JMS provider. It names the
 * provider's configuration file in SERVER-INF, which the JMS core service reads as it starts,
 * and whether the store is emptied then; and it gives the provider's connection factories, as
 * each transport bound them in jrun:jms_provider under its layer name, and its destinations.
 */
public class JRunJMSAdapter extends ServicePartition implements JMSAdapter, JRunJMSConstants {

  /**
   * Order matters. getConnectionFactoryName takes a type from 1 to 4 as an index into this array,
   * and getConnectionFactory passes the position + 1.
   */
  private static final String[] FACTORY_TYPES = {QUEUE_CONNECTION_FACTORY_TYPE, TOPIC_CONNECTION_FACTORY_TYPE,
                                                 XAQUEUE_CONNECTION_FACTORY_TYPE, XATOPIC_CONNECTION_FACTORY_TYPE};

  private String m_homeDir;
  private String m_classPath;
  private String m_configFileName;
  private boolean m_startupCleanup;

  public String getProviderName() { return JmsClientConstants.JmsProviderName; }
  public String getProviderVersion() { return new JmsConnectionMetaData().getProviderVersion(); }

  public void setHomeDir(String homeDir) { m_homeDir = homeDir; }
  public String getHomeDir() { return m_homeDir; }
  public void setClassPath(String classPath) { m_classPath = classPath; }
  public String getClassPath() { return m_classPath; }
  public String getConfigFileName() { return m_configFileName; }
  public void setConfigFileName(String configFileName) { m_configFileName = configFileName; }
  public boolean getStartupCleanup() { return m_startupCleanup; }
  public void setStartupCleanup(boolean cleanup) { m_startupCleanup = cleanup; }

  /**
   * Makes itself known to the JMS service wrapper of the server.
   */
  public void init() throws Exception {
    // Registered before super.init, so the wrapper already knows this adapter while super.init
    // runs.
    JMSServiceWrapper.setJMSAdapter(getServer(), this);
    super.init();
  }

  public Object getAdapterConfiguration() {
    // A null result is what loadAdapterConfiguration reports as a missing configuration.
    return ConfigurationManagerService.instance().getConfig();
  }

  /**
   * The configuration is read by the JMS core service as it initialises; this checks it was.
   */
  public void loadAdapterConfiguration() throws JMSException {
    if (getAdapterConfiguration() == null)
      throw new JMSException(RB.getString(this, "jms.adapter.NoConfiguration", m_configFileName));
  }

  /**
   * The name, under jrun:jms_provider, of the first configured factory of the type (1 to 4).
   */
  public String getConnectionFactoryName(String id, int type) throws JMSException {
    // Throws first when there is no configuration, so the cast below never meets null.
    loadAdapterConfiguration();
    ArrayList factories = ((JRunJMSMetaData) getAdapterConfiguration()).getServerMetaData().getConnectionFactories();
    try {
      // A type outside 1 to 4 throws ArrayIndexOutOfBoundsException, not JMSException.
      Class typeClass = Class.forName(FACTORY_TYPES[type - 1]);
      for (int i = 0; i < factories.size(); i++) {
        ConnectionFactoryMetaData factory = (ConnectionFactoryMetaData) factories.get(i);
        // Factories are tried in configuration order, and the first whose class is the type or
        // implements it wins. For example, id "default" and JNDI name "QCF" give "default/QCF".
        if (typeClass.isAssignableFrom(Class.forName(factory.getFactoryClass())))
          return id + "/" + factory.getJndiName();
      }
    } catch (ClassNotFoundException e) {
      // A factory class that cannot be loaded ends the search, even if a later factory would have
      // matched.
      throw new JMSException(e.toString());
    }
    throw new JMSException(RB.getString(this, "jms.adapter.NoFactory", FACTORY_TYPES[type - 1], id));
  }

  public boolean hasXASupport() {
    try {
      // The empty id is fine because only whether a factory exists matters. Any JMSException,
      // including a missing configuration, reads as no XA support.
      getConnectionFactoryName("", XAQueueConnectionFactoryType);
      return true;
    } catch (JMSException e) {
      return false;
    }
  }

  private static JmsDestination destination(String name, String type) throws JMSException {
    // Matched with equals on the constants, so a null type falls through to the exception.
    if (QUEUE_DESTINATION_TYPE.equals(type))
      return new JmsQueue(name);
    if (TOPIC_DESTINATION_TYPE.equals(type))
      return new JmsTopic(name);
    throw new JMSException(RB.getString(JRunJMSAdapter.class, "jms.adapter.BadDestinationType", type));
  }

  /**
   * Creates the destination in the server, where it stays after a restart; the layer does not
   * matter, as all transports reach the same destinations.
   */
  public Destination addDestination(String destName, String destType, String layerName) throws JMSException {
    // An unknown type throws before the server is changed.
    JmsDestination destination = destination(destName, destType);
    MessageManagerService.instance().addDestination(destination);
    return destination;
  }

  /**
   * @param id the name of a queue or a topic
   */
  public void removeDestination(String id) throws JMSException {
    // An unknown name is ignored, not reported. The layer is passed as null because getDestination
    // does not use it.
    Destination destination = getDestination(id, null);
    if (destination != null)
      MessageManagerService.instance().deleteDestination((JmsDestination) destination);
  }

  /**
   * @return the queue or topic of that name, or null if the server has none
   */
  public Destination getDestination(String destName, String layerName) throws JMSException {
    return MessageManagerService.instance().findDestination(destName);
  }

  /**
   * @param connectionFactoryName a name under the layer's context, or the type of the factory
   *                              (javax.jms.QueueConnectionFactory, ...) for the first one of it
   */
  public ConnectionFactory getConnectionFactory(String connectionFactoryName, String layerName)
      throws JMSException {
    // By default this is the name under the layer's context. For example, layer "default" and name
    // "MyQCF" give "default/MyQCF".
    String name = layerName + "/" + connectionFactoryName;
    // A factory type name is replaced by the first configured factory of that type; i + 1 follows
    // the 1-to-4 numbering.
    for (int i = 0; i < FACTORY_TYPES.length; i++)
      if (FACTORY_TYPES[i].equals(connectionFactoryName))
        name = getConnectionFactoryName(layerName, i + 1);
    try {
      // Names are looked up relative to the provider's context, not the root of the initial
      // context.
      Context context = (Context) JndiSecurityHelper.getInitialContext(null).lookup(DEFAULT_JRUN_JMSPROVIDER_CONTEXT);
      return (ConnectionFactory) context.lookup(name);
    } catch (NamingException e) {
      // The naming exception is not attached; the message gives the name and layer as passed in.
      throw new JMSException(RB.getString(this, "jms.adapter.NoFactory", connectionFactoryName, layerName));
    }
  }
}
