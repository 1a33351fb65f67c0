/*
 * Hands out connections for components by building a fresh JRunXAConnectionFactoryImpl over the
 * provider's factory on each call, then tagging the connection it returns with the invoker type
 * current when it is created. Queue calls ask the XA factory for the point-to-point domain and
 * topic calls for the publish/subscribe one. The untyped createConnection methods choose between
 * the two by the provider factory's type.
 */
package jrun.jms.wrapper.enterprise;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;

import jrun.jms.InvocationManager;
import jrun.jms.wrapper.JMSWrapper;
import jrun.jms.xa.JRunXAConnectionFactoryImpl;

/**
 * The connection factory the JMS service wrapper binds for components: its connections wrap
 * the provider's (through the XA layer), know what kind of caller opened them, and give
 * sessions that follow the caller's transaction.
 */
public class JRunConnectionFactoryWrapper implements ConnectionFactoryWrapper {

  private String m_jndiName;
  private ConnectionFactory m_delegate;
  /**
   * Transient, so it is left out when the factory is serialized.
   */
  private transient JMSWrapper m_wrapper;

  public JRunConnectionFactoryWrapper(String jndiName, ConnectionFactory cf, JMSWrapper wrapper) {
    m_jndiName = jndiName;
    m_delegate = cf;
    m_wrapper = wrapper;
  }

  public String getJndiName() {
    return m_jndiName;
  }

  public ConnectionFactory getDelegate() {
    return m_delegate;
  }

  /**
   * Stores InvocationManager's invoker type on the connection. The casts around this method assume
   * the XA factory's connections implement both ConnectionWrapper and the requested connection
   * type; if not, a ClassCastException is thrown.
   */
  private Connection wrap(ConnectionWrapper connection) {
    connection.setInvokerType(InvocationManager.getInvokerType());
    return (Connection) connection;
  }

  private JRunXAConnectionFactoryImpl xa(boolean ptpDomain) {
    return new JRunXAConnectionFactoryImpl(m_delegate, ptpDomain);
  }

  public QueueConnection createQueueConnection() throws JMSException {
    return (QueueConnection) wrap((ConnectionWrapper) xa(true).createXAQueueConnection());
  }

  public QueueConnection createQueueConnection(String user, String password) throws JMSException {
    return (QueueConnection) wrap((ConnectionWrapper) xa(true).createXAQueueConnection(user, password));
  }

  public TopicConnection createTopicConnection() throws JMSException {
    return (TopicConnection) wrap((ConnectionWrapper) xa(false).createXATopicConnection());
  }

  public TopicConnection createTopicConnection(String user, String password) throws JMSException {
    return (TopicConnection) wrap((ConnectionWrapper) xa(false).createXATopicConnection(user, password));
  }

  public Connection createConnection() throws JMSException {
    // A provider factory that is a QueueConnectionFactory gets a queue connection even if it also
    // serves topics; any other factory gets a topic connection.
    return m_delegate instanceof QueueConnectionFactory ? (Connection) createQueueConnection() : createTopicConnection();
  }

  public Connection createConnection(String user, String password) throws JMSException {
    return m_delegate instanceof QueueConnectionFactory ? (Connection) createQueueConnection(user, password)
        : createTopicConnection(user, password);
  }
}
