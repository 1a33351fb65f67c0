package jrun.jms.core.client;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

/**
 * The client's door to a JMS server over one transport. Implementations have a constructor
 * taking the factory's environment (a Hashtable).
 */
public interface JmsServerStubIfc {

  /**
   * Same as the other createConnection with no user and no password.
   */
  public JmsConnectionStubIfc createConnection(String id) throws JMSException;

  /**
   * User and password may both be null.
   */
  public JmsConnectionStubIfc createConnection(String id, String user, String password)
      throws JMSException;

  /**
   * The listener is told when the connection to the server is lost.
   */
  public void setExceptionListener(ExceptionListener listener);
}
