/*
 * start either launches a runner thread for the broker or, without AutoStart, goes straight to
 * setBrokerStarted, which starts a thread for the event handler. getBrokerManager connects to Host
 * and Port on first use, with that handler receiving events. stop disconnects the manager and
 * stops the runner. The JMSAdapter side does no administration: factory names come from the type's
 * simple name, factories and destinations are only looked up in jrun:jms_provider, and adding or
 * removing a destination always throws.
 */
package jrun.jms.adapter;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.NamingException;

import jrun.jms.JRunJMSConstants;
import jrun.jms.wrapper.JMSServiceWrapper;
import jrun.naming.JndiSecurityHelper;

import progress.message.tools.BrokerManager;

import solberel.kernel.ServicePartition;
import solberel.util.RB;

/**
 * The JMS adapter service (JMSAdapter) of a SonicMQ broker at Host:Port. With AutoStart it
 * runs the broker (java progress.message.broker.Broker on ClassPath, with the ini file
 * ConfigFileName in HomeDir) and waits for it to accept connections; then its broker events are
 * logged. The broker's factories and destinations are those bound in jrun:jms_provider.
 */
public class SonicMQAdapter extends ServicePartition implements SonicMQAdapterMBean, JMSAdapter, JRunJMSConstants {

  private String m_homeDir;
  private String m_classPath;
  private String m_configFileName;
  private boolean m_startupCleanup;
  private String m_host;
  private String m_port;
  private boolean m_autoStart;
  /**
   * Set only when AutoStart is on; stop calls its stop only when it exists.
   */
  private SonicMQBrokerRunner m_runner;
  /**
   * The event handler that setBrokerStarted creates; it is passed to the BrokerManager.
   */
  private SonicMQBrokerManager m_events;
  /**
   * Created on the first getBrokerManager call and reused after that; stop disconnects it only if
   * one was made.
   */
  private BrokerManager m_brokerManager;

  public String getProviderName() { return "SonicMQ"; }
  public String getProviderVersion() { return null; }

  public void setHomeDir(String homeDir) { m_homeDir = homeDir; }
  public String getHomeDir() { return m_homeDir; }
  public void setClassPath(String classPath) { m_classPath = classPath; }
  public String getClassPath() { return m_classPath; }
  public String getConfigFileName() { return m_configFileName; }
  public void setConfigFileName(String configFileName) { m_configFileName = configFileName; }
  public boolean getStartupCleanup() { return m_startupCleanup; }
  public void setStartupCleanup(boolean cleanup) { m_startupCleanup = cleanup; }
  public String getHost() { return m_host; }
  public void setHost(String host) { m_host = host; }
  public String getPort() { return m_port; }
  public void setPort(String port) { m_port = port; }
  public boolean getAutoStart() { return m_autoStart; }
  public void setAutoStart(boolean autoStart) { m_autoStart = autoStart; }

  public void init() throws Exception {
    JMSServiceWrapper.setJMSAdapter(getServer(), this);
    super.init();
  }

  public void start() throws Exception {
    super.start();
    if (m_autoStart) {
      m_runner = new SonicMQBrokerRunner(this, false);
      // The broker runs on its own thread, so start returns without waiting for it.
      new Thread(m_runner, "SonicMQ broker").start();
    } else {
      // Without AutoStart the broker is taken to be running already, so the event handler starts
      // at once.
      setBrokerStarted();
    }
  }

  public void stop() throws Exception {
    // The management connection is closed first, then the broker runner is stopped, and the
    // service itself is stopped last.
    if (m_brokerManager != null)
      m_brokerManager.disconnect();
    if (m_runner != null)
      m_runner.stop();
    super.stop();
  }

  /**
   * The broker accepts connections: its events are subscribed to.
   */
  void setBrokerStarted() {
    m_events = new SonicMQBrokerManager(this);
    new Thread(m_events, "SonicMQ broker manager").start();
  }

  /**
   * Synchronized so that concurrent first calls create a single BrokerManager. Port must parse as
   * an int, or NumberFormatException is thrown.
   */
  synchronized BrokerManager getBrokerManager() {
    if (m_brokerManager == null)
      m_brokerManager = new BrokerManager(m_host, Integer.parseInt(m_port), m_events);
    return m_brokerManager;
  }

  /**
   * The loader of the broker's classes, on ClassPath.
   */
  URLClassLoader getClassLoader() {
    // A null ClassPath gives a loader with no URLs. Entries are split on the platform path
    // separator, so a.jar:b.jar on Unix gives two URLs.
    StringTokenizer paths = new StringTokenizer(m_classPath == null ? "" : m_classPath, File.pathSeparator);
    URL[] urls = new URL[paths.countTokens()];
    try {
      for (int i = 0; i < urls.length; i++)
        urls[i] = new File(paths.nextToken()).toURI().toURL();
    } catch (java.net.MalformedURLException e) {
      logError(e.toString());
    }
    // The adapter's own class loader is the parent, and the parent is asked first for every class.
    return new URLClassLoader(urls, getClass().getClassLoader());
  }

  void logError(String message) {
    getLogger().logError(message);
  }

  void logInfo(String message) {
    getLogger().logInfo(message);
  }

  // ---------------------------------------------------------------- JMSAdapter
  public Object getAdapterConfiguration() {
    // The location of the ini file, or null when HomeDir or ConfigFileName is unset; this only
    // builds a File and does not check that the file exists.
    return m_homeDir == null || m_configFileName == null ? null : new File(m_homeDir, m_configFileName);
  }

  /**
   * There is nothing to load, so this never throws.
   */
  public void loadAdapterConfiguration() throws JMSException {
  }

  public String getConnectionFactoryName(String id, int type) throws JMSException {
    // The result is the id, a slash and the simple name of the type; with id tcp and a type named
    // javax.jms.QueueConnectionFactory it gives tcp/QueueConnectionFactory. The type must be 1 to
    // 4, or the array index fails.
    return id + "/" + TYPES[type - 1].substring(TYPES[type - 1].lastIndexOf('.') + 1);
  }

  private static final String[] TYPES = {QUEUE_CONNECTION_FACTORY_TYPE, TOPIC_CONNECTION_FACTORY_TYPE,
                                         XAQUEUE_CONNECTION_FACTORY_TYPE, XATOPIC_CONNECTION_FACTORY_TYPE};

  public boolean hasXASupport() {
    return false;
  }

  private Object lookup(String name) {
    try {
      // The name is looked up relative to the jrun:jms_provider context; a naming failure at
      // either step gives null instead of an exception.
      return ((Context) JndiSecurityHelper.getInitialContext(null).lookup(DEFAULT_JRUN_JMSPROVIDER_CONTEXT)).lookup(name);
    } catch (NamingException e) {
      return null;
    }
  }

  /**
   * Destinations are created by the broker's administration, not through the adapter.
   */
  public Destination addDestination(String destName, String destType, String layerName) throws JMSException {
    throw new JMSException(RB.getString(this, "SonicMQAdapter.NoDestinationAdmin", destName));
  }

  public void removeDestination(String id) throws JMSException {
    throw new JMSException(RB.getString(this, "SonicMQAdapter.NoDestinationAdmin", id));
  }

  /**
   * @return the queue or topic bound under queue/ or topic/ in jrun:jms_provider, or null
   */
  public Destination getDestination(String destName, String layerName) throws JMSException {
    // Queues are tried first, so when a queue and a topic share a name, the queue is returned.
    Object destination = lookup("queue/" + destName);
    return (Destination) (destination != null ? destination : lookup("topic/" + destName));
  }

  /**
   * @return the factory bound in jrun:jms_provider for the layer, or null if none is
   */
  public ConnectionFactory getConnectionFactory(String connectionFactoryName, String layerName) throws JMSException {
    // A factory type name is replaced by its derived name with the layer prefix and slash
    // stripped, because the lookup below adds layerName again; any other name is used as given.
    for (int i = 0; i < TYPES.length; i++)
      if (TYPES[i].equals(connectionFactoryName))
        connectionFactoryName = getConnectionFactoryName(layerName, i + 1).substring(layerName.length() + 1);
    return (ConnectionFactory) lookup(layerName + "/" + connectionFactoryName);
  }
}
