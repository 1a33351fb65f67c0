/*
 * Each call builds a new pool by reflection. One convenience method gets its listener by
 * instantiating a named class through the thread's context class loader, the other takes it from
 * the ASF service, and both end in the method that calls the configured implementation's
 * constructor. That constructor receives the connection, the listener, the transaction flag and
 * _maxPoolSize as the size. Any failure along this path reaches the caller as a JMSException.
 */
package jrun.jms.asf;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.ServerSessionPool;

import solberel.kernel.ServiceAdapter;
import solberel.util.RB;

/**
 * The server session pool factory (JMSASF): pools of _maxPoolSize server sessions, of the class
 * _serverSessionPoolImplCN (MDBServerSessionPoolImpl by default), delivering a connection
 * consumer's messages to a message listener.
 */
public class ServerSessionPoolService extends ServiceAdapter implements ServerSessionPoolFactory {

  private int m_minPoolSize = 1;
  private int m_maxPoolSize = ASFConstants.DEFAULT_SSESSION_POOL_SIZE;
  private int m_maxMessageNumber = 1;
  private String m_poolFactoryName;
  private String m_poolImplCN = MDBServerSessionPoolImpl.class.getName();

  public void set_minPoolSize(int minPoolSize) { m_minPoolSize = minPoolSize; }
  public int get_minPoolSize() { return m_minPoolSize; }
  public void set_maxPoolSize(int maxPoolSize) { m_maxPoolSize = maxPoolSize; }
  public int get_maxPoolSize() { return m_maxPoolSize; }
  public void set_maxMessageNumber(int maxMessageNumber) { m_maxMessageNumber = maxMessageNumber; }
  public int get_maxMessageNumber() { return m_maxMessageNumber; }
  public void set_serverSessionPoolFactoryName(String name) { m_poolFactoryName = name; }
  public String get_serverSessionPoolFactoryName() { return m_poolFactoryName; }
  public void set_serverSessionPoolImplCN(String className) { m_poolImplCN = className; }
  public String get_serverSessionPoolImplCN() { return m_poolImplCN; }

  /**
   * @param mlClassname the class of the listener, created with its no-argument constructor
   */
  public ServerSessionPool getServerSessionPool(Connection conn, String mlClassname, boolean transacted, int acksMode)
      throws JMSException {
    try {
      // Class.forName with initialize set to true runs the listener class's static initializers.
      // If the class is not a MessageListener, the cast throws ClassCastException, which is
      // reported as NoListener.
      return getServerSessionPool(conn, transacted, acksMode, (MessageListener) Class.forName(mlClassname,
          true, Thread.currentThread().getContextClassLoader()).newInstance());
    } catch (JMSException e) {
      // A JMSException from building the pool is rethrown unchanged, so only failures to create
      // the listener get the NoListener message.
      throw e;
    } catch (Exception e) {
      throw new JMSException(RB.getString(this, "jms.asf.NoListener", mlClassname, e.toString()));
    }
  }

  public ServerSessionPool getServerSessionPool(Connection conn, ASFService asfSListener, boolean transacted, int acksMode)
      throws JMSException {
    return getServerSessionPool(conn, transacted, acksMode, asfSListener.getMessageListener());
  }

  /**
   * A pool whose sessions commit each message's receipt once the listener had it if transacted,
   * else before.
   */
  public ServerSessionPool getServerSessionPool(Connection conn, boolean transacted, int acksMode, MessageListener mlClass)
      throws JMSException {
    try {
      // The implementation class is loaded from this class's own loader, not the context loader.
      // It must have a public constructor with exactly these four parameter types, where
      // boolean.class and int.class match primitive parameters that are passed boxed.
      return (ServerSessionPool) Class.forName(m_poolImplCN).getConstructor(
          new Class[] {Connection.class, MessageListener.class, boolean.class, int.class})
          .newInstance(new Object[] {conn, mlClass, Boolean.valueOf(transacted), new Integer(m_maxPoolSize)});
    } catch (java.lang.reflect.InvocationTargetException e) {
      // An exception thrown inside the constructor arrives wrapped. A JMSException is unwrapped
      // and rethrown as is; anything else becomes a JMSException of its text.
      if (e.getTargetException() instanceof JMSException)
        throw (JMSException) e.getTargetException();
      throw new JMSException(e.getTargetException().toString());
    } catch (Exception e) {
      // Other reflection failures, such as a missing class or constructor or a class that is not a
      // ServerSessionPool, are reported with the configured class name.
      throw new JMSException(RB.getString(this, "jms.asf.NoPool", m_poolImplCN, e.toString()));
    }
  }
}
