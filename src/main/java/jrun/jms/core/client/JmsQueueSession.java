/*
 * Builds the queue-side objects on top of JmsSession. Each create call first goes through getStub,
 * which throws once the session is closed, then tells the server-side session, then wraps the
 * result in a client object and registers it so that close can reach it. Receivers and browsers
 * take an id from the static nextClientId counter, which all sessions share; the same id keys the
 * server call and the session's consumer table. The generic JMS 1.1 calls feed into the queue
 * methods.
 */
package jrun.jms.core.client;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import jrun.jms.core.util.UUID;

import solberel.util.RB;

/**
 * A session on queues: receivers, senders and browsers. The JMS 1.1 calls of a Session take
 * queues only; those for topics fail as the JMS API has it for a QueueSession.
 */
public class JmsQueueSession extends JmsSession implements QueueSession {

  /**
   * The superclass opens the server-side session; a transacted session gets SESSION_TRANSACTED
   * whatever ackMode is passed.
   */
  JmsQueueSession(JmsQueueConnection connection, boolean transacted, int ackMode) throws JMSException {
    super(connection, transacted, ackMode);
  }

  public Queue createQueue(String queueName) throws JMSException {
    JmsQueue queue = new JmsQueue(queueName);
    // The queue is returned only if the server call does not throw.
    getStub().createQueue(queue);
    return queue;
  }

  public TemporaryQueue createTemporaryQueue() throws JMSException {
    // The session is kept so that the temporary queue can later reach its connection and the
    // server.
    JmsTemporaryQueue queue = new JmsTemporaryQueue(this, UUID.next("TQ"));
    getStub().createQueue(queue);
    return queue;
  }

  public QueueReceiver createReceiver(Queue queue) throws JMSException {
    return createReceiver(queue, null);
  }

  public QueueReceiver createReceiver(Queue queue, String messageSelector) throws JMSException {
    // A null queue or a queue of another provider fails here with InvalidDestinationException,
    // before an id is taken.
    JmsQueue jmsQueue = (JmsQueue) toJmsDestination(queue, JmsQueue.class);
    long clientId = nextClientId();
    // If the server refuses, the exception leaves before addConsumer, so no local consumer
    // remains, though the id is used up.
    getStub().createReceiver(jmsQueue, clientId, messageSelector);
    JmsQueueReceiver receiver = new JmsQueueReceiver(this, clientId, jmsQueue, messageSelector);
    addConsumer(receiver);
    return receiver;
  }

  public QueueSender createSender(Queue queue) throws JMSException {
    // This is called only for its closed check, so a closed session throws before a sender exists.
    getStub();
    JmsQueueSender sender = new JmsQueueSender(this,
        queue == null ? null : (JmsQueue) toJmsDestination(queue, JmsQueue.class));
    addProducer(sender);
    return sender;
  }

  public QueueBrowser createBrowser(Queue queue) throws JMSException {
    return createBrowser(queue, null);
  }

  public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException {
    JmsQueue jmsQueue = (JmsQueue) toJmsDestination(queue, JmsQueue.class);
    long clientId = nextClientId();
    getStub().createBrowser(jmsQueue, clientId, messageSelector);
    JmsQueueBrowser browser = new JmsQueueBrowser(this, clientId, jmsQueue, messageSelector);
    addConsumer(browser);
    return browser;
  }

  void removeReceiver(JmsQueueReceiver receiver) throws JMSException {
    // removeConsumer also deletes the consumer in the server, while removeSender only drops the
    // producer locally.
    removeConsumer(receiver);
  }

  void removeBrowser(JmsQueueBrowser browser) throws JMSException {
    removeConsumer(browser);
  }

  void removeSender(JmsQueueSender sender) {
    removeProducer(sender);
  }

  // ---------------------------------------------------------------- JMS 1.1
  public MessageProducer createProducer(Destination destination) throws JMSException {
    // A null destination passes through to createSender; any other destination must be a JmsQueue.
    return createSender((Queue) (destination == null ? null : toJmsDestination(destination, JmsQueue.class)));
  }

  public MessageConsumer createConsumer(Destination destination) throws JMSException {
    return createConsumer(destination, null);
  }

  public MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException {
    return createReceiver((Queue) toJmsDestination(destination, JmsQueue.class), messageSelector);
  }

  public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal)
      throws JMSException {
    // noLocal is not passed on: the receiver is built exactly as in the two-argument call.
    return createConsumer(destination, messageSelector);
  }

  /**
   * The exception is returned rather than thrown, so each topic method can write throw topicCall()
   * and still compile.
   */
  private javax.jms.IllegalStateException topicCall() {
    return new javax.jms.IllegalStateException(RB.getString(this, "jms.qsession.TopicCall"));
  }

  /**
   * Every topic call throws, even on an open session.
   */
  public Topic createTopic(String topicName) throws JMSException { throw topicCall(); }
  public TemporaryTopic createTemporaryTopic() throws JMSException { throw topicCall(); }
  public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException { throw topicCall(); }
  public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal)
      throws JMSException { throw topicCall(); }
  public void unsubscribe(String name) throws JMSException { throw topicCall(); }
}
