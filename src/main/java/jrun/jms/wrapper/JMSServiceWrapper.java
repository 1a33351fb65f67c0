/*
 * Gives J2EE components their JMS objects. Each server's JMS adapter registers in a static table,
 * and a service finds its adapter there through its own server. The default factory names, a JMS
 * URL and its context factory are plain properties. Factories are looked up in a naming context
 * built on each call, either the default one or the one at JMSUrl, and resource references get
 * their factory wrapped. Destinations are removed through the adapter and then unbound.
 */
package jrun.jms.wrapper;

import java.util.Hashtable;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;
import javax.management.MBeanServer;
import javax.naming.Context;
import javax.naming.NamingException;

import jrun.deployment.resource.JmsDestinationMetaData;
import jrun.j2ee.metadata.ResourceRefMetaData;
import jrun.jms.adapter.JMSAdapter;
import jrun.jms.wrapper.enterprise.ConnectionFactoryWrapper;
import jrun.jms.wrapper.enterprise.JRunConnectionFactoryWrapper;
import jrun.naming.JndiSecurityHelper;

import solberel.kernel.ServiceAdapter;
import solberel.util.RB;

/**
 * The JMS service wrapper (JMSServiceWrapper): it binds, in the server's naming (or the one at
 * JMSUrl), the default connection factories of the JMS adapter of the server, wrapped for
 * J2EE components, and sets up the JMS resources and destinations of components.
 */
public abstract class JMSServiceWrapper extends ServiceAdapter implements JMSWrapper {

  /**
   * Shared by every wrapper instance and keyed by MBeanServer; putting an adapter again for the
   * same server replaces the earlier one.
   */
  private static Hashtable s_adapters = new Hashtable();

  private String m_defaultQCFName;
  private String m_defaultTCFName;
  private String m_defaultXAQCFName;
  private String m_defaultXATCFName;
  private String m_defaultTransport;
  private String m_jmsUrl;
  private String m_jmsContextFactoryName;
  private String m_adapterType;
  private String m_adapterServerName;

  /**
   * The JMS adapter service of a server registers here as it initialises.
   */
  public static void setJMSAdapter(MBeanServer server, JMSAdapter adapter) {
    // A null server cannot be a Hashtable key, so such a call registers nothing.
    if (server != null)
      s_adapters.put(server, adapter);
  }

  public JMSAdapter getJMSAdapter() throws JMSException {
    JMSAdapter adapter = (JMSAdapter) s_adapters.get(getServer());
    // Thrown until the adapter of this service's server has registered, so the adapter service
    // must initialise first.
    if (adapter == null)
      throw new JMSException(RB.getString(this, "JMSWrapper.NoAdapter"));
    return adapter;
  }

  public void setDefaultQCFName(String name) { m_defaultQCFName = name; }
  public String getDefaultQCFName() { return m_defaultQCFName; }
  public void setDefaultTCFName(String name) { m_defaultTCFName = name; }
  public String getDefaultTCFName() { return m_defaultTCFName; }
  public void setDefaultXAQCFName(String name) { m_defaultXAQCFName = name; }
  public String getDefaultXAQCFName() { return m_defaultXAQCFName; }
  public void setDefaultXATCFName(String name) { m_defaultXATCFName = name; }
  public String getDefaultXATCFName() { return m_defaultXATCFName; }
  public void setDefaultTransport(String transport) { m_defaultTransport = transport; }
  public String getDefaultTransport() { return m_defaultTransport; }
  public void setJMSUrl(String url) { m_jmsUrl = url; }
  public String getJMSUrl() { return m_jmsUrl; }
  public void setJMSContextFactoryName(String name) { m_jmsContextFactoryName = name; }
  public String getJMSContextFactoryName() { return m_jmsContextFactoryName; }
  public void setAdapterType(String type) { m_adapterType = type; }
  public String getAdapterType() { return m_adapterType; }
  public void setAdapterServerName(String name) { m_adapterServerName = name; }
  public String getAdapterServerName() { return m_adapterServerName; }

  public String getJMSAdapterProviderName() {
    try {
      return getJMSAdapter().getProviderName();
    } catch (JMSException e) {
      // With no adapter registered this returns null rather than an error.
      return null;
    }
  }

  public String getJMSAdapterProviderVersion() {
    try {
      return getJMSAdapter().getProviderVersion();
    } catch (JMSException e) {
      return null;
    }
  }

  /**
   * The server's naming, or the one at JMSUrl when set (through JMSContextFactoryName).
   */
  public Context getJMSContext() throws JMSException {
    // A null env gives the default initial context; the context factory name only takes effect
    // when JMSUrl is set.
    Hashtable env = null;
    if (m_jmsUrl != null) {
      env = new Hashtable();
      env.put(Context.PROVIDER_URL, m_jmsUrl);
      if (m_jmsContextFactoryName != null)
        env.put(Context.INITIAL_CONTEXT_FACTORY, m_jmsContextFactoryName);
    }
    try {
      return JndiSecurityHelper.getInitialContext(env);
    } catch (NamingException e) {
      throw failure(RB.getString(this, "JMSWrapper.NoContext", e.toString()), e);
    }
  }

  private JMSException failure(String message, Exception e) {
    JMSException jmse = new JMSException(message);
    // Keeps the naming failure reachable through getLinkedException.
    jmse.setLinkedException(e);
    return jmse;
  }

  private Object lookup(String name) throws JMSException {
    // An unset name gives null with no naming call, so each default factory getter returns null
    // when its name was never set.
    if (name == null)
      return null;
    try {
      return getJMSContext().lookup(name);
    } catch (NamingException e) {
      throw failure(RB.getString(this, "JMSWrapper.NotFound", name), e);
    }
  }

  public QueueConnectionFactory getDefaultQueueConnectionFactory() throws JMSException {
    return (QueueConnectionFactory) lookup(getDefaultQCFName());
  }

  public TopicConnectionFactory getDefaultTopicConnectionFactory() throws JMSException {
    return (TopicConnectionFactory) lookup(getDefaultTCFName());
  }

  public XAQueueConnectionFactory getDefaultXAQueueConnectionFactory() throws JMSException {
    return (XAQueueConnectionFactory) lookup(getDefaultXAQCFName());
  }

  public XATopicConnectionFactory getDefaultXATopicConnectionFactory() throws JMSException {
    return (XATopicConnectionFactory) lookup(getDefaultXATCFName());
  }

  /**
   * The factory a component's resource reference names (its JNDI name, else the default of the
   * reference's type), wrapped under the reference's name.
   */
  public ConnectionFactoryWrapper setupJMSConnectionFactoryResource(ResourceRefMetaData rmd) throws JMSException {
    // Falls back to the default queue factory name whatever the reference's type.
    Object cf = lookup(rmd.getJNDIName() != null ? rmd.getJNDIName() : getDefaultQCFName());
    // Unwraps a factory that is already wrapped, so the new wrapper holds the plain factory and
    // not a wrapper inside a wrapper.
    if (cf instanceof ConnectionFactoryWrapper)
      cf = ((ConnectionFactoryWrapper) cf).getDelegate();
    // Also reached when no name is set at all: lookup then gives null, which fails this test.
    if (!(cf instanceof ConnectionFactory))
      throw new JMSException(RB.getString(this, "JMSWrapper.NotAFactory", rmd.getJNDIName()));
    return new JRunConnectionFactoryWrapper(rmd.getResRefName(), (ConnectionFactory) cf, this);
  }

  /**
   * The metadata of a destination resource holds no name or type to set up from.
   */
  public Destination setupDestination(JmsDestinationMetaData jmDestinationMetaData) throws JMSException {
    throw new JMSException(RB.getString(this, "JMSWrapper.NoDestinationData"));
  }

  /**
   * Removes the destination from the JMS adapter and unbinds its name.
   * @param type javax.jms.Queue or javax.jms.Topic
   */
  public boolean removeDestination(String destinationJndiName, String type) throws JMSException {
    // Takes the last path segment as the adapter's name, so "jms/queue/orders" gives "orders". A
    // name with no slash is used whole, since lastIndexOf gives -1.
    String name = destinationJndiName.substring(destinationJndiName.lastIndexOf('/') + 1);
    JMSAdapter adapter = getJMSAdapter();
    // If the destination is absent on the default transport, this returns false and nothing is
    // removed or unbound.
    if (adapter.getDestination(name, getDefaultTransport()) == null)
      return false;
    adapter.removeDestination(name);
    try {
      // The adapter has already dropped the destination at this point, so a failed unbind still
      // returns true.
      getJMSContext().unbind(destinationJndiName);
    } catch (NamingException e) {
      // bound by no one
    }
    return true;
  }
}
