package jrun.jms.core.client;

import javax.jms.DeliveryMode;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

import solberel.util.RB;

/**
 * QueueSender implementation. Messages are sent through the owning
 * session by the send methods.
 */

public class JmsQueueSender extends JmsMessageProducer implements QueueSender {
  private JmsQueue _queue = null;

  JmsQueueSender(JmsSession session,
                 JmsQueue queue) throws JMSException {
    super(session);
    // A null queue is accepted here; the send overloads that use getQueue then throw
    // InvalidDestinationException.
    _queue = queue;
  }

  // **********************************************************************
  // ****   J a v a x . J M S . Q u e u e S e n d e r   M e t h o d s   ****
  // **********************************************************************
  /**
   * Returns the queue which represents this sender instance.
   */
  public Queue getQueue() throws JMSException {
    // The message key names isClosed, not getQueue, so the resulting error text refers to
    // isClosed.
    if (isClosed()) {
      throw new javax.jms.IllegalStateException(
        RB.getString(this, "jms.closed.queue-sender", "isClosed"));
    } else {
      return _queue;
    }
  } // getQueue()

  /**
   * Send a message to this sender's queue with the parameters
   * that were set.
   *
   * @param message     The message to be sent.
   *
   * @exception JMSException This can be thrown if there is a problem
   *                sending the message.
   * @exception InvalidDestinationException This can be thrown as a result
   *                of the requested Destination definition became invalid.
   */
  public void send(Message message) throws JMSException {
    // The defaults are read on each call, so changes made by setters apply to later sends.
    send(getQueue(), message, getDeliveryMode(), getPriority(), getTimeToLive());
  } // send()

  /**
   * Send a message to this sender's queue with the given parameters.
   *
   * @param message           the message to be sent.
   * @param deliveryMode      the delivery mode to use 
   * @param priority          the priority for this message
   * @param timeToLive        the time to live for this message
   * @exception JMSException  thrown if something goes wrong in sending the messages
   */
  public void send(Message message,
                   int deliveryMode,
                   int priority,
                   long timeToLive) throws JMSException {
    send(getQueue(), message, deliveryMode, priority, timeToLive);
  } // send()

  /**
   * Send a message to the given queue with this sender's default
   * parameters.
   *
   * @param queue     the queue to which to send the message
   * @param message   the message to be sent
   */
  public void send(Queue queue, Message message) throws JMSException {
    if (queue == null) {
      throw new InvalidDestinationException(RB.getString(this, "jms.qsender.invalid-queue"));
    }
    send(queue, message, getDeliveryMode(), getPriority(), getTimeToLive());
  } // send()

  /**
   * Send a message to the given queue with the given parameters.
   *
   * @param queue              the queue to which to send the message
   * @param message            the message to be sent
   * @param deliveryMode       the delivery mode to use
   * @param priority           the priority for this message
   * @param timeToLive         the message's lifetime (in milliseconds)
   */
  public void send(Queue queue,
                   Message message,
                   int deliveryMode,
                   int priority,
                   long timeToLive) throws JMSException {
    if (queue==null) {
      throw new InvalidDestinationException(RB.getString(this, "jms.qsender.invalid-queue"));
    } else if (message==null) {
      throw new JMSException(RB.getString(this, "jms.qsender.invalid-message"));
    } else {
      try {
        // Set the time to live to the specified value, or leave as 0
        // if it is not set.
        if (timeToLive > 0) {
          // Expiration is absolute: for example, a send at 1000 ms with a time to live of 500
          // expires at 1500. Zero or a negative value means it never expires.
          message.setJMSExpiration(System.currentTimeMillis() + timeToLive);
        } else {
          message.setJMSExpiration(0);
        }

        // If the queue is a temporary destination, then the delivery
        // mode of this message must be non-persistent and the
        // temporary destination must be valid.
        if (queue instanceof JmsTemporaryQueue) {
          // Temporary queues always force NON_PERSISTENT, overriding the caller's deliveryMode.
          message.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);

          // If the connection owning the temporary queue has been
          // closed, the send should fail.
          JmsConnection owningConnection =
              ((JmsTemporaryDestination) queue).getOwningConnection();

          // A temporary queue with no owning connection is still sent to; only a closed owner
          // fails.
          if (owningConnection != null && owningConnection.isClosed()) {
            throw new InvalidDestinationException(RB.getString(this, "jms.topicpublisher.TempDestInvalid"));
          }
        } else {
          message.setJMSDeliveryMode(deliveryMode);
        }

        message.setJMSPriority(priority);
        message.setJMSDestination(queue);

        super.sendMessage(message);
      } catch (javax.jms.IllegalStateException ise) {
        throw ise;
      } catch (JMSException jmse) {
        throw jmse;
      } catch (Exception e) {
        throw new JMSException(RB.getString(this, "jms.qsender.ErrorInSend", e.getLocalizedMessage()));
      }
    }
  } // send()

  // JMS 1.1 forms of the calls above
  public javax.jms.Destination getDestination() throws JMSException {
    return getQueue();
  }

  public void send(javax.jms.Destination destination, Message message) throws JMSException {
    send((Queue) JmsSession.toJmsDestination(destination, JmsQueue.class), message);
  }

  public void send(javax.jms.Destination destination,
                   Message message,
                   int deliveryMode,
                   int priority,
                   long timeToLive) throws JMSException {
    send((Queue) JmsSession.toJmsDestination(destination, JmsQueue.class),
         message, deliveryMode, priority, timeToLive);
  }

  /**
   * Closes this sender and removes it from its session.
   */
  public void close() throws JMSException {
    // Unregisters from the session only once; the cast assumes the owner is a JmsQueueSession.
    if (!isClosed()) {
      // remove the mapping between this Sender and its Session.
      ((JmsQueueSession)_session).removeSender(this);
      super.close();
    }
  } // close()

  /**
   * Releases the queue reference held by this instance and destroys the
   * underlying producer.
   */
  public void destroy() throws JMSException {
    _queue = null;
    super.destroy();
  }

}
