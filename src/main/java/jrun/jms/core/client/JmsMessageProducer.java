package jrun.jms.core.client;

import java.util.Date;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

import jrun.jms.core.message.ForeignMessageWrapper;
import jrun.jms.core.message.MessageId;
import jrun.jms.core.message.MessageImpl;

import solberel.logger.Logger;
import solberel.logger.LoggerService;
import solberel.util.RB;

/**
 * Implements base functionality required by the MessageProducers.
 */

public abstract class JmsMessageProducer implements javax.jms.MessageProducer {
  /**
   * Default priority to set new messages to.
   */
  private int _defaultPriority = Message.DEFAULT_PRIORITY;
  /**
   * Default time to live to set new messages to.
   */
  private long _defaultTtl = Message.DEFAULT_TIME_TO_LIVE;
  /**
   * Default delivery mode to set new messages to.
   */
  private int _deliveryMode = Message.DEFAULT_DELIVERY_MODE;
  /**
   * Whether or not this producer timestamps messages.
   */
  private boolean _disableTimestamp = false;

  /**
   * Whether or not this producer assigns message IDs to new messages.
   */
  private boolean _disableMessageId = false;

  // m_closed is used to determine if this producer instance has been
  // closed.
  private boolean m_closed = false;

  /**
   * The session which constructed and owns this producer instance.
   */
  protected JmsSession _session = null;

  // *******************************************************
  // **   M e s s a g e P r o d u c e r   M e t h o d s. **
  // *******************************************************
  /**
   * Construct a MessageProducer object
   *
   * @param session     the owning session.
   */
  public JmsMessageProducer(JmsSession session) throws JMSException {
    // Every send goes through the session, so a producer cannot be built without one.
    if (session!=null) {
      _session = session;
    } else {
      throw new JMSException(
        RB.getString(this, "jms.msgproducer.ConstructMsgProducerFailed"));
    }
  } // JmsMessageProducer()

  /**
   * Tell whether have been closed or not.
   *
   * @return whether or not this producer has been closed.
   */
  public boolean isClosed() {
    // Once true this never resets; after close every getter, setter and send throws
    // IllegalStateException.
    return m_closed;
  }

  /**
   * Set the flag which determines whether or not this producer instances
   * will automatically create message IDs for messages being sent.
   *
   * @param value   whether the IDs should be created automatically or not
   */
  public void setDisableMessageID(boolean value) throws JMSException {
    if (m_closed) {
      throw new javax.jms.IllegalStateException(
        RB.getString(this, "jms.closed.message-producer",
                     "setDisableMessageID"));
    } else {
      _disableMessageId = value;
    }
  }

  /**
   * Return the flag which signals whether or not this producer instance will
   * automatically create message IDs for new messages which are sent.
   *
   * @return whether or not message IDs will be assigned automatically
   */
  public boolean getDisableMessageID() throws JMSException {
    if (m_closed) {
      throw new javax.jms.IllegalStateException(
        RB.getString(this, "jms.closed.message-producer",
                     "getDisableMessageID"));
    } else {
      return _disableMessageId;
    }
  }

  /**
   * Set the flag which signals whether or not this producer instance will
   * automatically create time stamps for new messages which are sent.
   *
   * @param value   whether the timestamps should be created automatically or not
   */
  public void setDisableMessageTimestamp(boolean value) throws JMSException {
    if (m_closed) {
      throw new javax.jms.IllegalStateException(
        RB.getString(this, "jms.closed.message-producer",
                     "setDisableMessageTimestamp"));
    } else {
      _disableTimestamp = value;
    }
  }

  /**
   * Return the flag which signals whether or not this producer instance will
   * automatically create time stamps for messages sent.
   *
   * @return whether or not timestamps will be assigned automatically
   * @see    #setDisableMessageTimestamp which controls use of this property
   */
  public boolean getDisableMessageTimestamp() throws JMSException {
    if (m_closed) {
      throw new javax.jms.IllegalStateException(
        RB.getString(this, "jms.closed.message-producer",
                     "getDisableMessageTimestamp"));
    } else {
      return _disableTimestamp;
    }
  }

  /**
   * Set the delivery mode in use for this producer.  This mode will be
   * used unless another mode is automatically imposed for a temporary
   * destination.
   */
  public void setDeliveryMode(int deliveryMode) throws JMSException {
    if (m_closed) {
      throw new javax.jms.IllegalStateException(
        RB.getString(this, "jms.closed.message-producer",
                     "setDeliveryMode"));
    } else {
      // No range check is done here; the value is stored as given.
      _deliveryMode = deliveryMode;
    }
  } // setDeliveryMode()

  /**
   * Return the delivery mode setting for this producer instance.
   */
  public int getDeliveryMode() throws JMSException {
    if (m_closed) {
      throw new javax.jms.IllegalStateException(
        RB.getString(this, "jms.closed.message-producer",
                     "getDeliveryMode"));
    } else {
      return _deliveryMode;
    }
  } // getDeliveryMode()

  /**
   * Set the default priority for this producer.  This value will be used
   * for priority fields when sending messages later.  This setting can
   * be overriden when using the specific send methods (the ones taking
   * priority values as a parameter).
   */
  public void setPriority(int defaultPriority) throws JMSException {
    if (m_closed) {
      throw new javax.jms.IllegalStateException(
        RB.getString(this, "jms.closed.message-producer", "setPriority"));
    } else {
      // The priority is stored without validation; callers are expected to pass a JMS priority.
      _defaultPriority = defaultPriority;
    }
  } // setPriority()

  /**
   * Return the default priority for this producer which is used when sending
   * messages without a specified priority.
   */
  public int getPriority() throws JMSException {
    if (m_closed) {
      throw new javax.jms.IllegalStateException(
        RB.getString(this, "jms.closed.message-producer", "getPriority"));
    } else {
      return _defaultPriority;
    }
  } // getPriority()

  /**
   * Set the default time to live for messages sent by this producer.
   */
  public void setTimeToLive(long timeToLive) throws JMSException {
    if (m_closed) {
      throw new javax.jms.IllegalStateException(
        RB.getString(this, "jms.closed.message-producer", "setTimeToLive"));
    } else {
      // A value of zero or less means no expiration when the subclass computes JMSExpiration.
      _defaultTtl = timeToLive;
    }
  } // setTimeToLive()

  /**
   * Return the default time to live for messages sent by this producer.  This
   * will reflect the setting provided in the last call to setTimeToLive.
   */
  public long getTimeToLive() throws JMSException {
    if (m_closed) {
      throw new javax.jms.IllegalStateException(
        RB.getString(this, "jms.closed.message-producer", "getTimeToLive"));
    } else {
      return _defaultTtl;
    }
  } // getTimeToLive()

  /**
   * Close this message producer and release its reference to the session.
   */
  public void close() throws JMSException {
    // Closing twice is a no-op. The session is dropped before the flag is set, so anything that
    // reads _session after close sees null.
    if (!m_closed) {
      // Null out the pointers to other objects which are currently held
      // by this message producer.
      _session = null;
      m_closed = true;
    }
  } // close()

  /**
   * Forcefully deallocate all of the internal references held by this
   * instance.  Nullify all internal references to other allocated
   * objects.
   */
  public synchronized void destroy() throws JMSException {
    // Nullify any of the contained objects.  This just avoids any 
    // circular references from keeping these objects in memory needlessly.
    _session = null;
  }

  // **************************************************
  // **           P u b l i c   M e t h o d s        **
  // **************************************************
  /**
   * Send a message through the owning session.  The message id and
   * timestamp are assigned before sending, and messages of foreign
   * implementations are wrapped.
   *
   * @param message    The message to be sent.
   * @exception JMSException    A JMSException can be thrown as a result of
   *                            an error in sending the message.
   */
  protected void sendMessage(Message message) throws JMSException {
    if (m_closed) {
      throw new javax.jms.IllegalStateException(
        RB.getString(this, "jms.closed.message-producer", "sendMessage"));
    } else {
      if (message!=null) {
        // The ID and timestamp are always overwritten here, whatever the disable flags say; those
        // flags are stored but never read in this method.
        message.setJMSMessageID(
         new MessageId(message.getJMSDeliveryMode()).getIdAsString());
        message.setJMSTimestamp(new Date().getTime());
        // Messages from other JMS implementations are wrapped so that the session only ever
        // receives MessageImpl instances.
        if (!(message instanceof jrun.jms.core.message.MessageImpl)) {
          message = ForeignMessageWrapper.createMessage(message);
        }
        _session.sendMessage(message);
      } else {
        throw new JMSException(
          RB.getString(this, "jms.msgproducer.CannotSendNullMsg"));
      }
    }
  } // sendMessage()

  protected Logger getLogger() {
    return LoggerService.createDefaultLogger();
  }

}
