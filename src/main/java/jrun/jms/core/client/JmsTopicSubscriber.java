/*
 * Holds the topic and noLocal flag a subscriber was created with. Closing removes it from its
 * JmsTopicSession before the base close, and destroy() drops the topic reference.
 */
package jrun.jms.core.client;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * Takes the messages published on a topic after it subscribed, or, when durable, those kept
 * for its subscription.
 */
public class JmsTopicSubscriber extends JmsMessageConsumer implements TopicSubscriber {

  private JmsTopic _topic;
  private boolean _noLocal;

  JmsTopicSubscriber(JmsSession session, long clientId, JmsTopic topic, String selector, boolean noLocal)
      throws JMSException {
    super(session, clientId, selector);
    _topic = topic;
    _noLocal = noLocal;
  }

  public Topic getTopic() throws JMSException {
    return _topic;
  }

  public boolean getNoLocal() throws JMSException {
    return _noLocal;
  }

  public JmsDestination getJmsDestination() {
    return _topic;
  }

  public void close() throws JMSException {
    // The closed check makes a second close do nothing, so the session removal runs once.
    if (!isClosed()) {
      ((JmsTopicSession) _session).removeSubscriber(this);
      super.close();
    }
  }

  public synchronized void destroy() throws JMSException {
    _topic = null;
    super.destroy();
  }
}
