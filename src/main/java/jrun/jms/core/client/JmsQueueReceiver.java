package jrun.jms.core.client;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

import solberel.util.RB;

/**
 * Receiver is generally used to receive a message or a burst of messages
 * from a particular destination.  It will cleanly wrap the receive method
 * to allow the system to avoid delving into the session to retrive the
 * message.
 */

public class JmsQueueReceiver extends JmsMessageConsumer implements javax.jms.QueueReceiver {
  private JmsQueue _queue = null;

  /**
   * Construct a Jms Receiver which will retrieve messages from a certain
   * Queue.
   *
   * @param session         The session object which will be used to
   *                        actually retrieve the messages.
   * @param clientId        The client id of this consumer.
   * @param queue           The queue definition which this will use to
   *                        retrieve messages.
   * @param selector        The selection specifier to use to match
   *                        on the messages to search for.
   */
  JmsQueueReceiver(JmsSession session
                  ,long clientId
                  ,JmsQueue queue
                  ,String selector
                  ) throws JMSException {
    // A null queue is rejected only after the superclass constructor has already run with the
    // session.
    super(session, clientId, selector);
    if (queue != null) {
      _queue = queue;
    } else {
      throw new JMSException(
        RB.getString(this, "jms.qreceiver.CannotConstructNullQueue"));
    }
  }
                                                              
  /**
   * Returns the queue which represents this receiver instance.
   * 
   * @return The queue which this receiver uses to retrieve messages.
   */
  public Queue getQueue() throws JMSException {
    return _queue;
  }

  // ********************************************************
  // **** O v e r r i d a b l e  I m p l e m e n t a t i o n 
  // ********************************************************
  /**
   * Return the JmsDestination definition for this receiver.
   */
  public JmsDestination getJmsDestination() {
    return _queue;
  }
  
  /**
   * Stops this receiver form retrieving any new messages. Any future receive
   * operations will throw a JMSException.
   */
  public void close() throws JMSException {
    // Only the first close unregisters from the session; repeated calls do nothing.
    if (!isClosed()) {
      // remove the mapping between this Receiver and its Session.
      ((JmsQueueSession)_session).removeReceiver(this);
      super.close();
    }
  } // close() 

  /**
   * Releases the queue reference held by this instance and destroys the
   * underlying consumer.
   */
  public synchronized void destroy() throws JMSException {
    // The queue is cleared first, so getQueue returns null after destroy.
    _queue = null;
    super.destroy();
  } // destroy()
  
} // class JmsQueueReceiver
