package jrun.jms.asf;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.ServerSession;

/**
 * This is an interface which must be implemented by the "ASF service".
 * It is called by the server session pool factory to 
 * notify the service that the MessageListener has been associated to the 
 * ServerSession (0) and when a ServerSession is finished with the 
 * MessageListener (1).
 *
 *  (0) linkMessageListener(MessageListener, ServerSession)
 *  (1) freeMessageListener(MessageListener)
 */

public interface ASFService {
  /**
   * Every linkMessageListener call is to be matched by one freeMessageListener call for the same
   * listener.
   */
  MessageListener getMessageListener() throws JMSException;
  void linkMessageListener(MessageListener listener, ServerSession session)
          throws JMSException;
  void freeMessageListener(MessageListener ml) throws JMSException;
}
