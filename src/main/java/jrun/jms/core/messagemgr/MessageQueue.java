package jrun.jms.core.messagemgr;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import javax.jms.JMSException;

import jrun.jms.core.message.MessageImpl;
import jrun.jms.core.persistence.PersistenceManagerService;
import jrun.jms.core.server.JmsServerSession;
import jrun.jms.core.util.OrderedQueue;

import org.exolab.jms.selector.Selector;

/**
 * The messages waiting for the consumers of a queue, or for the subscriber of a topic
 * subscription, highest priority first, then in the order they came. When stored, the
 * persistent ones are kept by the persistence manager, on the queue or, for a durable
 * subscription, on its topic for it, until acknowledged, and are read back on first use after a
 * start.
 * Expired messages are dropped instead of delivered.
 */
public class MessageQueue {

  /**
   * Highest priority first, then lower sequence first. For priorities 9 and 4, m2 - m1 = 4 - 9 =
   * -5, so the 9 sorts ahead. JMS priorities run 0 to 9, so the subtraction cannot overflow.
   */
  private static final Comparator ORDER = new Comparator() {
    public int compare(Object o1, Object o2) {
      MessageImpl m1 = (MessageImpl) o1;
      MessageImpl m2 = (MessageImpl) o2;
      try {
        if (m1.getJMSPriority() != m2.getJMSPriority())
          return m2.getJMSPriority() - m1.getJMSPriority();
      } catch (JMSException e) {
      }
      // Reached when the priorities are equal or cannot be read; the order then rests on sequence
      // alone, and equal sequences compare as 0.
      return m1.getSequence() < m2.getSequence() ? -1 : m1.getSequence() == m2.getSequence() ? 0 : 1;
    }
  };

  private String m_name;
  private boolean m_stored;
  private boolean m_loaded;
  private OrderedQueue m_messages = new OrderedQueue(ORDER);
  private Vector m_listeners = new Vector();

  // a topic subscription's own part
  private String m_topic;
  private Selector m_selector;
  private String m_selectorText;
  private boolean m_noLocal;
  private String m_connectionId;
  private boolean m_active;

  public MessageQueue(String name, boolean stored) {
    m_name = name;
    m_stored = stored;
  }

  public String getName() {
    return m_name;
  }

  // ---------------------------------------------------------------- subscriptions
  void setSubscription(String topic, String selector, boolean noLocal, String connectionId) throws JMSException {
    m_topic = topic;
    // Null, empty or whitespace-only text means no selector, so every message is accepted. The
    // text itself is kept as given.
    m_selector = selector == null || selector.trim().length() == 0 ? null : new Selector(selector);
    m_selectorText = selector;
    m_noLocal = noLocal;
    m_connectionId = connectionId;
  }

  public boolean isSubscription() {
    return m_topic != null;
  }

  String getTopic() { return m_topic; }
  String getSelectorText() { return m_selectorText; }
  boolean isActive() { return m_active; }
  void setActive(boolean active) { m_active = active; }

  /**
   * Whether a message published on the topic is for this subscription.
   */
  boolean accepts(MessageImpl message) {
    // noLocal drops only messages from this subscription's own connection; with no connection id
    // recorded, nothing is dropped here.
    if (m_noLocal && m_connectionId != null && m_connectionId.equals(message.getConnectionId()))
      return false;
    return m_selector == null || m_selector.selects(message);
  }

  // ---------------------------------------------------------------- messages
  // stored on the queue for no consumer in particular, or on the topic for the subscription
  private String destination() { return m_topic == null ? m_name : m_topic; }
  /**
   * A null consumer marks a queue's messages; a subscription's stored messages are kept under its
   * own name on the topic.
   */
  private String consumer() { return m_topic == null ? null : m_name; }

  /**
   * Reads the store at most once per instance. m_loaded is set before the read, so if the read
   * throws, later calls do not read again.
   */
  private void load() throws JMSException {
    if (!m_loaded) {
      m_loaded = true;
      if (m_stored) {
        Vector stored = PersistenceManagerService.instance().getPersistentAdapter().getMessages(destination(), consumer());
        for (int i = 0; i < stored.size(); i++) {
          MessageImpl message = (MessageImpl) stored.get(i);
          // Stored messages get fresh sequences in the order the adapter returns them, so they
          // sort ahead of later arrivals of the same priority.
          message.setSequence(MessageManagerService.instance().nextSequence());
          m_messages.add(message);
        }
      }
    }
  }

  /**
   * Takes a new message, after those already stored, storing it first when it is persistent.
   */
  public void add(MessageImpl message) throws JMSException {
    synchronized (this) {
      // Loading before the new sequence is taken keeps stored messages ahead of this one at equal
      // priority.
      load();
      message.setSequence(MessageManagerService.instance().nextSequence());
      // The message is written to the store before restore makes it visible to receivers.
      if (m_stored && message.isPersistent())
        PersistenceManagerService.instance().getPersistentAdapter().addMessage(destination(), consumer(), message);
    }
    restore(message);
  }

  /**
   * Takes back a message handed out and not acknowledged, or a new one already stored.
   */
  public void restore(MessageImpl message) throws JMSException {
    synchronized (this) {
      load();
      m_messages.add(message);
      notifyAll();
    }
    // Listeners are called outside the lock, from a snapshot, so a session may add or remove
    // itself during messageAvailable.
    Object[] listeners = m_listeners.toArray();
    for (int i = 0; i < listeners.length; i++)
      ((JmsServerSession) listeners[i]).messageAvailable();
  }

  private static boolean expired(MessageImpl message) throws JMSException {
    // An expiration of 0 means the message never expires.
    return message.getJMSExpiration() != 0 && message.getJMSExpiration() < System.currentTimeMillis();
  }

  /**
   * Removes and returns the first message the selector picks, or null.
   */
  public synchronized MessageImpl poll(Selector selector) throws JMSException {
    load();
    for (Iterator i = m_messages.iterator(); i.hasNext(); ) {
      MessageImpl message = (MessageImpl) i.next();
      // Expired messages met on the way are removed and taken out of the store, whether or not the
      // selector would pick them.
      if (expired(message)) {
        i.remove();
        acknowledge(message);
      } else if (selector == null || selector.selects(message)) {
        i.remove();
        return message;
      }
    }
    return null;
  }

  /**
   * The messages the selector picks, left in place.
   */
  public synchronized Vector browse(Selector selector) throws JMSException {
    load();
    Vector messages = new Vector();
    for (Iterator i = m_messages.iterator(); i.hasNext(); ) {
      MessageImpl message = (MessageImpl) i.next();
      // Expired messages are skipped but left in place; poll or collectGarbage removes them.
      if (!expired(message) && (selector == null || selector.selects(message)))
        messages.add(message);
    }
    return messages;
  }

  /**
   * A message handed out is done with: it leaves the store.
   */
  public void acknowledge(MessageImpl message) throws JMSException {
    // Only persistent messages of a stored queue were written, so any other message needs nothing
    // here. Callers remove the message from m_messages themselves.
    if (m_stored && message.isPersistent())
      PersistenceManagerService.instance().getPersistentAdapter().removeMessage(destination(), consumer(),
          message.getJMSMessageID());
  }

  /**
   * Drops the expired messages.
   */
  synchronized void collectGarbage() throws JMSException {
    // No load here, so stored messages not yet read are not looked at.
    for (Iterator i = m_messages.iterator(); i.hasNext(); ) {
      MessageImpl message = (MessageImpl) i.next();
      if (expired(message)) {
        i.remove();
        acknowledge(message);
      }
    }
  }

  /**
   * Drops every message, as the queue or subscription goes away.
   */
  synchronized void clear() throws JMSException {
    // Loading first makes sure stored messages are also taken out of the store.
    load();
    for (Iterator i = m_messages.iterator(); i.hasNext(); ) {
      acknowledge((MessageImpl) i.next());
      i.remove();
    }
    notifyAll();
  }

  /**
   * Wakes the receivers waiting on this queue, to look again at their state.
   */
  public synchronized void wakeUp() {
    notifyAll();
  }

  public void addListener(JmsServerSession session) {
    // A session is kept once, so it gets one messageAvailable call per message.
    if (!m_listeners.contains(session))
      m_listeners.add(session);
  }

  public void removeListener(JmsServerSession session) {
    m_listeners.remove(session);
  }
}
