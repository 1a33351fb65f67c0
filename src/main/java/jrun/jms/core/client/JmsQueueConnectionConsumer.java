package jrun.jms.core.client;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.ServerSessionPool;

/**
 * This is an implementation of the ConnectionConsumer interface which
 * will be used to receive messages on a particular queue.  This uses
 * a ServerSessionPool to dispatch the messages off to the appropriate
 * session.
 */

public class JmsQueueConnectionConsumer 
  extends JmsConnectionConsumer {

  private JmsQueueSession	session_ 		= null;
  private Queue 			queue_ 			= null;
  private String			selector_		= null;
  private JmsQueueReceiver _receiver = null;

  /**
   * Construct a QueueConnectionConsumer object.
   */
  public JmsQueueConnectionConsumer(JmsQueueSession session,
  									Queue queue,
  									ServerSessionPool pool,
  									String selector,
  									int maxMessages) throws JMSException {
	// The receiver's listener is this consumer, and the session is started last, so delivery
	// cannot begin before the listener is set.
	super(pool, maxMessages);
	session_ 	= session;
	selector_	= selector;
    queue_    	= queue;

    _receiver = (JmsQueueReceiver)session_.createReceiver(queue_, selector_);
    _receiver.setMessageListener(this);
    session_.start();
  } // JmsQueueConnectionConsumer()
  
  /**
   * Closes this instance and the session it receives messages on.
   */
  public void close() throws JMSException {
	// The session was created for this consumer alone, so it is closed here too; later getSession
	// calls return null. A second close does nothing.
	if (session_ == null)
	  return;
	super.close();
	session_.close();
	session_ = null;
  } // close()
  
  JmsSession getSession() {
	return session_;
  }
}
