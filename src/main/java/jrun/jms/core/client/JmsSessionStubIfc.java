package jrun.jms.core.client;

import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * The calls a client session makes on its session in the server. Consumers are known by the
 * client id their session gave them; a receive wait of 0 waits for ever, a negative one not at
 * all. Messages for consumers with a listener are pushed to the session's JmsMessageListener,
 * each carrying the client id of its consumer.
 */
public interface JmsSessionStubIfc {

  /**
   * Returns the id the session is known by in the server.
   */
  public String getSessionId() throws JMSException;
  public void close() throws JMSException;

  public void sendMessage(Message message) throws JMSException;
  /**
   * Takes one message for the consumer known by clientId; the wait follows the rule given above.
   */
  public Message receiveMessage(long clientId, long wait) throws JMSException;
  public Vector receiveMessages(long clientId, int count) throws JMSException;
  public void acknowledgeMessage(long clientId, String messageId) throws JMSException;

  public void createQueue(JmsQueue queue) throws JMSException;
  public void createTopic(JmsTopic topic) throws JMSException;
  public void deleteTemporaryDestination(JmsDestination destination) throws JMSException;

  /**
   * clientId is the id the client session chose; later receive, acknowledge and delete calls name
   * the consumer by it.
   */
  public void createReceiver(JmsQueue queue, long clientId, String selector) throws JMSException;
  public void createBrowser(JmsQueue queue, long clientId, String selector) throws JMSException;
  /**
   * @param name the durable subscription name, or null for a subscriber that ends with it
   */
  public void createSubscriber(JmsTopic topic, String name, long clientId, String selector,
                               boolean noLocal) throws JMSException;
  public void deleteConsumer(long clientId) throws JMSException;
  /**
   * Takes the name as the server knows it; JmsTopicSession passes the client-specific name here.
   */
  public void unsubscribe(String name) throws JMSException;

  public void setMessageListener(JmsMessageListener listener) throws JMSException;
  /**
   * Turns pushing to the session's listener on or off for one consumer only.
   */
  public void enableAsynchronousDelivery(long clientId, boolean enable) throws JMSException;
  public void startMessageDelivery() throws JMSException;
  public void stopMessageDelivery() throws JMSException;

  /**
   * Commits all the session's work, unlike the overload taking message ids.
   */
  public void commit() throws JMSException;
  /**
   * Commits the receipt of the given messages only.
   */
  public void commit(String[] messageIds) throws JMSException;
  public void rollback() throws JMSException;
  public void recover() throws JMSException;
}
