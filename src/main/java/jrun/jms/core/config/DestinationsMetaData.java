/*
 * Keeps the administered queues and topics in two separate lists that callers fill through the add
 * and set methods. The add methods skip an entry the list already contains, judged by equals,
 * while the array setters clear the list and copy every element, duplicates included. The array
 * getters return fresh copies, and the enumerate methods iterate the live lists.
 */
package jrun.jms.core.config;

import java.util.ArrayList;
import java.util.Iterator;

import solberel.xml.XMLMetaData;

public class DestinationsMetaData extends XMLMetaData {
  /**
   * Type codes for queue and topic destinations.
   */
  public static final int QUEUE_TYPE = 1;
  public static final int TOPIC_TYPE = 2;

  /**
   * Filled by the XML import through the add methods; they were left null, so the first
   * administered destination of a configuration failed its import.
   */
  transient ArrayList m_topics = new ArrayList();
  transient ArrayList m_queues = new ArrayList();

  public void addAdministeredQueue(DestinationMetaData queue) throws IndexOutOfBoundsException {
    // Checking contains first costs a linear scan on each add, so loading n queues takes on the
    // order of n squared comparisons.
    if (!m_queues.contains(queue))
      m_queues.add(queue);
  }

  public void addAdministeredTopic(TopicMetaData topic) throws IndexOutOfBoundsException {
    if (!m_topics.contains(topic))
      m_topics.add(topic);
  }

  public Iterator enumerateAdministeredQueues() {
    // The iterator walks the live list; adding or removing queues while iterating makes the
    // ArrayList iterator throw ConcurrentModificationException on its next step.
    return m_queues.iterator();
  }

  public Iterator enumerateAdministeredTopics() {
    return m_topics.iterator();
  }

  public DestinationMetaData getAdministeredQueue(int index) throws IndexOutOfBoundsException {
    if (index >= 0 && index <= m_queues.size())
      return (DestinationMetaData) m_queues.get(index);
    else
      throw new IndexOutOfBoundsException();
  }

  public DestinationMetaData[] getAdministeredQueues() {
    int size = m_queues.size();
    // The copy is detached, so changing the returned array leaves the stored queues as they are.
    DestinationMetaData[] mArray = new DestinationMetaData[size];
    for (int index = 0; index < size; index++)
      mArray[index] = (DestinationMetaData) m_queues.get(index);
    return mArray;
  }

  public int getAdministeredQueueCount() {
    return m_queues.size();
  }

  public DestinationMetaData removeAdministeredQueue(int index) {
    // Shifts later queues down by one; an index outside the list makes ArrayList.remove throw
    // IndexOutOfBoundsException.
    return (DestinationMetaData) m_queues.remove(index);
  }

  public void removeAllAdministeredQueues() {
    m_queues.clear();
  }

  public void setAdministeredQueue(DestinationMetaData queue, int index) throws IndexOutOfBoundsException {
    if (index >= 0 && index <= m_queues.size())
      m_queues.set(index, queue);
    else
      throw new IndexOutOfBoundsException();
  }

  public void setAdministeredQueue(DestinationMetaData[] queueArray) {
    // A null array throws NullPointerException at its length, after the list has already been
    // cleared.
    m_queues.clear();
    for (int i = 0; i < queueArray.length; i++)
      m_queues.add(queueArray[i]);
  }

  public TopicMetaData getAdministeredTopic(int index) throws IndexOutOfBoundsException {
    if (index >= 0 && index <= m_topics.size())
      return (TopicMetaData) m_topics.get(index);
    else
      throw new IndexOutOfBoundsException();
  }

  public DestinationMetaData[] getAdministeredTopics() {
    int size = m_topics.size();
    // The array is created as TopicMetaData[] even though the return type is
    // DestinationMetaData[], so storing a non-topic destination into it throws
    // ArrayStoreException.
    TopicMetaData[] mArray = new TopicMetaData[size];
    for (int index = 0; index < size; index++)
      mArray[index] = (TopicMetaData) m_topics.get(index);
    return mArray;
  }

  public int getAdministeredTopicCount() {
    return m_topics.size();
  }

  public TopicMetaData removeAdministeredTopic(int index) {
    return (TopicMetaData) m_topics.remove(index);
  }

  public void removeAllAdministeredTopics() {
    m_topics.clear();
  }

  public void setAdministeredTopic(TopicMetaData topic, int index) throws IndexOutOfBoundsException {
    if (index >= 0 && index <= m_topics.size())
      m_topics.set(index, topic);
    else
      throw new IndexOutOfBoundsException();
  }

  public void setAdministeredTopics(TopicMetaData[] topicsArray) {
    m_topics.clear();
    for (int i = 0; i < topicsArray.length; i++)
      m_topics.add(topicsArray[i]);
  }
}
