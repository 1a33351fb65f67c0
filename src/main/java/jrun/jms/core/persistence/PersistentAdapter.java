package jrun.jms.core.persistence;

import java.util.HashMap;
import java.util.Vector;

import javax.jms.JMSException;

import jrun.jms.core.config.PersistenceManagerMetaData;
import jrun.jms.core.message.MessageImpl;

/**
 * A store of the JMS server: the persistent messages waiting on a destination, for a queue's
 * receivers (consumer null) or for a durable subscription of a topic (consumer its name); the
 * durable subscriptions; and the destinations clients created. A message stored for several
 * consumers is kept once, until the last of them is done with it.
 */
public abstract class PersistentAdapter {

  /**
   * Opens the store the active persistence adapter of the configuration describes.
   */
  public abstract void open(PersistenceManagerMetaData config) throws JMSException;

  /**
   * After close, the store must be opened again before use.
   */
  public abstract void close();

  /**
   * Called once for each consumer the message waits for; the same message id may come for several
   * and is kept once.
   */
  public abstract void addMessage(String destination, String consumer, MessageImpl message) throws JMSException;

  /**
   * Removing an id not stored for that consumer changes nothing. The message goes when no consumer
   * still holds it.
   */
  public abstract void removeMessage(String destination, String consumer, String messageId) throws JMSException;

  /**
   * @return the messages stored for the consumer, in the order they were added
   */
  public abstract Vector getMessages(String destination, String consumer) throws JMSException;

  /**
   * name is the subscription name later used as the consumer in addMessage for that topic.
   */
  public abstract void addDurableConsumer(String topic, String name, String selector) throws JMSException;

  /**
   * Removes the durable subscription and the messages stored for it.
   */
  public abstract void removeDurableConsumer(String name) throws JMSException;

  /**
   * @return subscription name -> {topic, selector}
   */
  public abstract HashMap getDurableConsumers() throws JMSException;

  /**
   * queue is true for a queue and false for a topic, as getDestinations reports it back.
   */
  public abstract void addDestination(String name, boolean queue) throws JMSException;

  /**
   * Removes the destination and the messages stored for it.
   */
  public abstract void removeDestination(String name) throws JMSException;

  /**
   * @return destination name -> Boolean.TRUE for a queue, FALSE for a topic
   */
  public abstract HashMap getDestinations() throws JMSException;

  /**
   * Removes every stored message.
   * @return how many there were
   */
  public abstract int purgeMessages() throws JMSException;
}
