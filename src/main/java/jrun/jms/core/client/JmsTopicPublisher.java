/*
 * Publishes messages on a topic. Every publish and JMS 1.1 send overload fills in the producer's
 * defaults and ends in the five-argument publish, which checks its arguments and stamps
 * expiration, delivery mode, priority and destination on the message before handing it to
 * sendMessage. Topics given as plain Destinations are converted to JmsTopic first. Closing removes
 * the publisher from its JmsTopicSession before the base close.
 */
package jrun.jms.core.client;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

import solberel.util.RB;

/**
 * Publishes messages on a topic through the owning session, as JmsQueueSender sends to a queue.
 */
public class JmsTopicPublisher extends JmsMessageProducer implements TopicPublisher {

  /**
   * May be null for a publisher created without a topic; getTopic() then returns null, and the
   * one-argument publish fails with InvalidDestinationException.
   */
  private JmsTopic _topic;

  JmsTopicPublisher(JmsSession session, JmsTopic topic) throws JMSException {
    super(session);
    _topic = topic;
  }

  public Topic getTopic() throws JMSException {
    if (isClosed())
      throw new javax.jms.IllegalStateException(RB.getString(this, "jms.closed.topic-publisher", "getTopic"));
    return _topic;
  }

  public Destination getDestination() throws JMSException {
    return getTopic();
  }

  public void publish(Message message) throws JMSException {
    publish(getTopic(), message, getDeliveryMode(), getPriority(), getTimeToLive());
  }

  public void publish(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
    publish(getTopic(), message, deliveryMode, priority, timeToLive);
  }

  public void publish(Topic topic, Message message) throws JMSException {
    publish(topic, message, getDeliveryMode(), getPriority(), getTimeToLive());
  }

  public void publish(Topic topic, Message message, int deliveryMode, int priority, long timeToLive)
      throws JMSException {
    if (topic == null)
      throw new InvalidDestinationException(RB.getString(this, "jms.topicpublisher.InvalidTopic"));
    if (message == null)
      throw new JMSException(RB.getString(this, "jms.topicpublisher.InvalidMessage"));
    // Expiration is absolute: a timeToLive of 5000 at time T gives T+5000, while zero or a
    // negative value gives 0.
    message.setJMSExpiration(timeToLive > 0 ? System.currentTimeMillis() + timeToLive : 0);
    // Messages to a temporary topic are always non-persistent, whatever deliveryMode was asked. A
    // closed owning connection makes the topic unusable, while a null owner, as in a deserialized
    // topic, skips that check.
    if (topic instanceof JmsTemporaryTopic) {
      message.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
      JmsConnection owningConnection = ((JmsTemporaryDestination) topic).getOwningConnection();
      if (owningConnection != null && owningConnection.isClosed())
        throw new InvalidDestinationException(RB.getString(this, "jms.topicpublisher.TempDestInvalid"));
    } else {
      message.setJMSDeliveryMode(deliveryMode);
    }
    message.setJMSPriority(priority);
    message.setJMSDestination(topic);
    sendMessage(message);
  }

  // ---------------------------------------------------------------- JMS 1.1
  public void send(Message message) throws JMSException {
    publish(message);
  }

  public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
    publish(message, deliveryMode, priority, timeToLive);
  }

  public void send(Destination destination, Message message) throws JMSException {
    publish((Topic) JmsSession.toJmsDestination(destination, JmsTopic.class), message);
  }

  public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive)
      throws JMSException {
    publish((Topic) JmsSession.toJmsDestination(destination, JmsTopic.class), message, deliveryMode, priority,
            timeToLive);
  }

  public void close() throws JMSException {
    if (!isClosed()) {
      ((JmsTopicSession) _session).removePublisher(this);
      super.close();
    }
  }

  public void destroy() throws JMSException {
    _topic = null;
    super.destroy();
  }
}
