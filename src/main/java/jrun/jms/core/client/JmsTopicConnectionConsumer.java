package jrun.jms.core.client;

import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * A connection consumer on a topic, durable when given a subscription name; as
 * JmsQueueConnectionConsumer, it has a transacted session of its own.
 */
public class JmsTopicConnectionConsumer extends JmsConnectionConsumer {

  private JmsTopicSession session_;

  public JmsTopicConnectionConsumer(JmsTopicSession session, Topic topic, String subscriptionName,
                                    ServerSessionPool pool, String selector, int maxMessages)
      throws JMSException {
    super(pool, maxMessages);
    session_ = session;
    // A null name makes a plain subscriber, any other a durable one; noLocal is always false.
    TopicSubscriber subscriber = subscriptionName == null
        ? session_.createSubscriber(topic, selector, false)
        : session_.createDurableSubscriber(topic, subscriptionName, selector, false);
    subscriber.setMessageListener(this);
    // Started last, once the listener is in place.
    session_.start();
  }

  public void close() throws JMSException {
    // a second close does nothing
    if (session_ == null)
      return;
    super.close();
    // The consumer's own session is closed after the parent close; clearing it marks the close as
    // done.
    session_.close();
    session_ = null;
  }

  JmsSession getSession() {
    return session_;
  }
}
