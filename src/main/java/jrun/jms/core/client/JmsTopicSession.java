/*
 * Creates topics, subscribers and publishers for a topic connection. Topics and subscribers are
 * registered with the server through getStub() first, then built locally. Durable subscriptions
 * and unsubscribe both pass the name through the connection's
 * assembleClientSpecificSubscriptionName, so both calls name the subscription the same way, and
 * non-durable subscribers use a null name. Each subscriber gets a fresh id from nextClientId() and
 * is then added to the session, as publishers are added as producers.
 */
package jrun.jms.core.client;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import jrun.jms.core.util.UUID;

import solberel.util.RB;

/**
 * A session on topics: publishers, and subscribers that last as long as they are open or, when
 * durable, until unsubscribed. The JMS 1.1 calls of a Session take topics only; those for queues
 * fail as the JMS API has it for a TopicSession.
 */
public class JmsTopicSession extends JmsSession implements TopicSession {

  JmsTopicSession(JmsTopicConnection connection, boolean transacted, int ackMode) throws JMSException {
    super(connection, transacted, ackMode);
  }

  public Topic createTopic(String topicName) throws JMSException {
    JmsTopic topic = new JmsTopic(topicName);
    getStub().createTopic(topic);
    return topic;
  }

  public TemporaryTopic createTemporaryTopic() throws JMSException {
    // A temporary topic gets a generated name with the prefix TT and keeps this session for its
    // later delete and owner checks.
    JmsTemporaryTopic topic = new JmsTemporaryTopic(this, UUID.next("TT"));
    getStub().createTopic(topic);
    return topic;
  }

  public TopicSubscriber createSubscriber(Topic topic) throws JMSException {
    return createSubscriber(topic, null, false);
  }

  public TopicSubscriber createSubscriber(Topic topic, String messageSelector, boolean noLocal)
      throws JMSException {
    return subscribe(topic, null, messageSelector, noLocal);
  }

  public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
    return createDurableSubscriber(topic, name, null, false);
  }

  public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector,
                                                 boolean noLocal) throws JMSException {
    return subscribe(topic, getConnection().assembleClientSpecificSubscriptionName(name), messageSelector, noLocal);
  }

  private TopicSubscriber subscribe(Topic topic, String name, String messageSelector, boolean noLocal)
      throws JMSException {
    JmsTopic jmsTopic = (JmsTopic) toJmsDestination(topic, JmsTopic.class);
    // One id is drawn and used for both the server's subscriber and the local JmsTopicSubscriber.
    // The subscriber is added to the session only after the server call returns, so a failing
    // server call leaves no local consumer.
    long clientId = nextClientId();
    getStub().createSubscriber(jmsTopic, name, clientId, messageSelector, noLocal);
    JmsTopicSubscriber subscriber = new JmsTopicSubscriber(this, clientId, jmsTopic, messageSelector, noLocal);
    addConsumer(subscriber);
    return subscriber;
  }

  public void unsubscribe(String name) throws JMSException {
    getStub().unsubscribe(getConnection().assembleClientSpecificSubscriptionName(name));
  }

  public TopicPublisher createPublisher(Topic topic) throws JMSException {
    // A publisher needs no server registration, yet getStub() is still called before it is built.
    // A null topic stays null, giving a publisher that has to be handed a topic on each publish.
    getStub();
    JmsTopicPublisher publisher = new JmsTopicPublisher(this,
        topic == null ? null : (JmsTopic) toJmsDestination(topic, JmsTopic.class));
    addProducer(publisher);
    return publisher;
  }

  void removeSubscriber(JmsTopicSubscriber subscriber) throws JMSException {
    removeConsumer(subscriber);
  }

  void removePublisher(JmsTopicPublisher publisher) {
    removeProducer(publisher);
  }

  // ---------------------------------------------------------------- JMS 1.1
  public MessageProducer createProducer(Destination destination) throws JMSException {
    // Null is checked before conversion, so createProducer(null) gives a publisher with no topic.
    return createPublisher((Topic) (destination == null ? null : toJmsDestination(destination, JmsTopic.class)));
  }

  public MessageConsumer createConsumer(Destination destination) throws JMSException {
    return createConsumer(destination, null, false);
  }

  public MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException {
    return createConsumer(destination, messageSelector, false);
  }

  public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal)
      throws JMSException {
    return createSubscriber((Topic) toJmsDestination(destination, JmsTopic.class), messageSelector, noLocal);
  }

  /**
   * Shared by the queue operations below, each of which throws the exception returned here.
   */
  private javax.jms.IllegalStateException queueCall() {
    return new javax.jms.IllegalStateException(RB.getString(this, "jms.tsession.QueueCall"));
  }

  public Queue createQueue(String queueName) throws JMSException { throw queueCall(); }
  public TemporaryQueue createTemporaryQueue() throws JMSException { throw queueCall(); }
  public QueueBrowser createBrowser(Queue queue) throws JMSException { throw queueCall(); }
  public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException { throw queueCall(); }
}
