package jrun.jms.core.messagemgr;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import jrun.jms.core.client.JmsDestination;
import jrun.jms.core.client.JmsQueue;
import jrun.jms.core.client.JmsTemporaryDestination;
import jrun.jms.core.client.JmsTopic;
import jrun.jms.core.config.ConfigurationManagerService;
import jrun.jms.core.config.DestinationMetaData;
import jrun.jms.core.config.DestinationsMetaData;
import jrun.jms.core.config.SubscriberMetaData;
import jrun.jms.core.config.TopicMetaData;
import jrun.jms.core.gc.GarbageCollectable;
import jrun.jms.core.gc.GarbageCollectionService;
import jrun.jms.core.message.MessageImpl;
import jrun.jms.core.persistence.PersistenceManagerService;
import jrun.jms.core.persistence.PersistentAdapter;
import jrun.jms.core.server.JmsServerConnectionManager;
import jrun.jms.core.util.JMSServiceAdapter;

import solberel.util.RB;

/**
 * Holds the destinations of the JMS server and routes the messages sent to them: to the one
 * queue of that name, or to each subscription of a topic whose selector takes it. The queues
 * and topics come from the configuration, from clients (temporary ones, and others when the
 * message manager allows dynamic destinations) and, with the durable subscriptions, from the
 * store of an earlier run.
 */
public class MessageManagerService extends JMSServiceAdapter implements GarbageCollectable {

  public static final String OBJECT_NAME = "MessageManagerService";

  /**
   * Created eagerly and returned by instance(). Every caller shown here uses this one instance.
   */
  private static MessageManagerService m_instance = new MessageManagerService();

  private HashMap m_queues = new HashMap();    // name -> MessageQueue
  private HashMap m_topics = new HashMap();    // name -> Vector of subscriptions
  private HashMap m_durables = new HashMap();  // subscription name -> MessageQueue
  private boolean m_allowDynamic;
  private AtomicLong m_sequence = new AtomicLong(); // own lock: queues take it holding theirs

  public static MessageManagerService instance() {
    return m_instance;
  }

  public MessageManagerService() {
    setName(OBJECT_NAME);
  }

  private static PersistentAdapter store() {
    return PersistenceManagerService.instance().getPersistentAdapter();
  }

  public void init() throws Exception {
    // Read once in init. Later changes to the configuration take effect only on the next init.
    m_allowDynamic = ConfigurationManagerService.instance().getConfig().getMessageManagerMetaData()
        .getAllowDynamicDestination();
    status = 1;
  }

  public synchronized void start() throws Exception {
    // Order matters here. Stored destinations come first, then administered ones, then stored
    // durable subscriptions, then new subscribers from the configuration. create skips names
    // already present, so a name both stored and administered is made once.
    for (Iterator i = store().getDestinations().entrySet().iterator(); i.hasNext(); ) {
      Map.Entry entry = (Map.Entry) i.next();
      // Each stored entry maps a name to Boolean true for a queue and false for a topic.
      create((String) entry.getKey(), ((Boolean) entry.getValue()).booleanValue());
    }
    DestinationsMetaData administered = ConfigurationManagerService.instance().getConfig().getAdministeredDestinations();
    if (administered != null) {
      DestinationMetaData[] queues = administered.getAdministeredQueues();
      for (int i = 0; i < queues.length; i++)
        create(queues[i].getName(), true);
      DestinationMetaData[] topics = administered.getAdministeredTopics();
      for (int i = 0; i < topics.length; i++)
        create(topics[i].getName(), false);
    }
    for (Iterator i = store().getDurableConsumers().entrySet().iterator(); i.hasNext(); ) {
      Map.Entry entry = (Map.Entry) i.next();
      // Each stored entry maps a subscription name to {topic, selector}.
      String[] consumer = (String[]) entry.getValue();
      // false: the entry is already stored, so it is not written again.
      createDurable(consumer[0], (String) entry.getKey(), consumer[1], false);
    }
    if (administered != null) {
      DestinationMetaData[] topics = administered.getAdministeredTopics();
      for (int i = 0; i < topics.length; i++) {
        SubscriberMetaData[] subscribers = ((TopicMetaData) topics[i]).getSubscribers();
        for (int j = 0; j < subscribers.length; j++)
          if (!m_durables.containsKey(subscribers[j].getSubscriberName()))
            createDurable(topics[i].getName(), subscribers[j].getSubscriberName(), null, true);
      }
    }
    // Registered only after every map is filled, so the first collection sees all destinations.
    GarbageCollectionService.instance().register(this);
    status = 3;
  }

  /**
   * Closes the clients' connections and forgets the destinations; what is stored stays.
   */
  public synchronized void stop() throws Exception {
    JmsServerConnectionManager.instance().closeAll();
    GarbageCollectionService.instance().unregister(this);
    // Only the maps in memory are cleared. start() rebuilds them from the store and the
    // configuration.
    m_queues.clear();
    m_topics.clear();
    m_durables.clear();
    super.stop();
  }

  long nextSequence() {
    // Takes no service lock, so a queue can call it while holding its own lock. The first value is
    // 1.
    return m_sequence.incrementAndGet();
  }

  private void create(String name, boolean queue) {
    // An existing destination is left as it is, with its messages and subscriptions.
    if (queue && !m_queues.containsKey(name))
      m_queues.put(name, new MessageQueue(name, true));
    if (!queue && !m_topics.containsKey(name))
      m_topics.put(name, new Vector());
  }

  /**
   * Makes a destination the server does not know yet for a client: a temporary one, or any
   * when dynamic destinations are allowed.
   */
  private void createFor(JmsDestination destination) throws JMSException {
    String name = destination.getName();
    // Called only from synchronized methods. Temporary destinations go into the maps only, never
    // into the store, so they are gone after a restart.
    if (destination instanceof JmsTemporaryDestination && destination instanceof JmsQueue)
      m_queues.put(name, new MessageQueue(name, false));
    else if (destination instanceof JmsTemporaryDestination)
      m_topics.put(name, new Vector());
    else if (m_allowDynamic)
      addDestination(destination);
    else
      throw new InvalidDestinationException(RB.getString(this, "jms.messagemgr.UnknownDestination", name));
  }

  /**
   * Creates a destination, kept in the store to be there again after a restart.
   */
  public synchronized void addDestination(JmsDestination destination) throws JMSException {
    boolean queue = destination instanceof JmsQueue;
    // Adding a name that already exists writes nothing to the store.
    if (!(queue ? m_queues : m_topics).containsKey(destination.getName())) {
      create(destination.getName(), queue);
      store().addDestination(destination.getName(), queue);
    }
  }

  /**
   * @return the queue or topic of that name, or null
   */
  public synchronized JmsDestination findDestination(String name) {
    // A name that is both a queue and a topic is reported as the queue. Each call returns a new
    // JmsQueue or JmsTopic.
    return m_queues.containsKey(name) ? (JmsDestination) new JmsQueue(name)
        : m_topics.containsKey(name) ? new JmsTopic(name) : null;
  }

  public synchronized MessageQueue getQueue(JmsQueue queue) throws JMSException {
    // A send or subscribe to an unknown name either creates the destination here or fails with
    // InvalidDestinationException.
    if (!m_queues.containsKey(queue.getName()))
      createFor(queue);
    return (MessageQueue) m_queues.get(queue.getName());
  }

  /**
   * @return the topic's subscriptions
   */
  public synchronized Vector getTopic(JmsTopic topic) throws JMSException {
    if (!m_topics.containsKey(topic.getName()))
      createFor(topic);
    return (Vector) m_topics.get(topic.getName());
  }

  public synchronized void deleteDestination(JmsDestination destination) throws JMSException {
    if (destination instanceof JmsQueue) {
      // Active consumers are not checked. The queue's messages are dropped.
      MessageQueue queue = (MessageQueue) m_queues.remove(destination.getName());
      if (queue != null)
        queue.clear();
    } else {
      Vector subscriptions = (Vector) m_topics.remove(destination.getName());
      for (int i = 0; subscriptions != null && i < subscriptions.size(); i++) {
        MessageQueue subscription = (MessageQueue) subscriptions.get(i);
        // A durable subscription of the topic is removed from m_durables and the store as well.
        // So, while a subscription is in m_durables, its topic is in m_topics.
        if (m_durables.remove(subscription.getName()) != null)
          store().removeDurableConsumer(subscription.getName());
        subscription.clear();
      }
    }
    // Temporary destinations were never stored.
    if (!(destination instanceof JmsTemporaryDestination))
      store().removeDestination(destination.getName());
  }

  // ---------------------------------------------------------------- routing
  /**
   * Routes a message sent, committed when sent in a transaction, to its destination.
   */
  public void send(MessageImpl message) throws JMSException {
    JmsDestination destination = (JmsDestination) message.getJMSDestination();
    if (destination instanceof JmsQueue) {
      // A queue gets the message itself, not a copy. The add runs outside the service lock.
      getQueue((JmsQueue) destination).add(message);
    } else {
      Object[] subscriptions;
      synchronized (this) {
        // The snapshot is taken under the lock so that subscribe and closeSubscription can change
        // the Vector during delivery. A subscription closed after the snapshot may still get this
        // message.
        subscriptions = getTopic((JmsTopic) destination).toArray();
      }
      for (int i = 0; i < subscriptions.length; i++) {
        MessageQueue subscription = (MessageQueue) subscriptions[i];
        if (subscription.accepts(message))
          subscription.add(message.copy());
      }
    }
  }

  // ---------------------------------------------------------------- subscriptions
  private MessageQueue createDurable(String topic, String name, String selector, boolean store) throws JMSException {
    // A missing topic is created in memory only, not stored.
    create(topic, false);
    MessageQueue subscription = new MessageQueue(name, true);
    // noLocal and the connection stay unset until a subscriber opens the subscription in
    // subscribe.
    subscription.setSubscription(topic, selector, false, null);
    m_durables.put(name, subscription);
    ((Vector) m_topics.get(topic)).add(subscription);
    if (store)
      store().addDurableConsumer(topic, name, selector);
    return subscription;
  }

  /**
   * Opens a subscription for a subscriber: a new one that ends with it when name is null, else
   * the durable subscription of that name, made anew if it was on another topic or selector.
   */
  public synchronized MessageQueue subscribe(JmsTopic topic, String name, String selector, boolean noLocal,
                                             String connectionId) throws JMSException {
    // getTopic may create the topic or throw before any subscription is touched.
    Vector subscriptions = getTopic(topic);
    MessageQueue subscription = name == null ? null : (MessageQueue) m_durables.get(name);
    if (subscription != null) {
      // A durable name serves one subscriber at a time.
      if (subscription.isActive())
        throw new JMSException(RB.getString(this, "jms.messagemgr.SubscriptionActive", name));
      String old = subscription.getSelectorText();
      // Selectors are compared as text, and null matches only null. For example, "price > 5" and
      // "price>5" differ, so the old subscription and its messages are dropped.
      if (!subscription.getTopic().equals(topic.getName()) || (old == null ? selector != null : !old.equals(selector))) {
        unsubscribe(name);
        subscription = null;
      }
    }
    if (subscription == null && name != null)
      subscription = createDurable(topic.getName(), name, selector, true);
    if (subscription == null) {
      // A subscription without a name is not stored. Only the topic's Vector holds it, until
      // closeSubscription removes it.
      subscription = new MessageQueue(topic.getName(), false);
      subscriptions.add(subscription);
    }
    // Set again on a durable subscription so that noLocal and the connection follow the current
    // subscriber.
    subscription.setSubscription(topic.getName(), selector, noLocal, connectionId);
    subscription.setActive(true);
    return subscription;
  }

  /**
   * Its subscriber closed: a durable subscription waits for the next one, any other ends.
   */
  public synchronized void closeSubscription(MessageQueue subscription) {
    subscription.setActive(false);
    // A durable subscription stays in its topic while inactive and keeps collecting messages.
    if (!m_durables.containsValue(subscription)) {
      Vector subscriptions = (Vector) m_topics.get(subscription.getTopic());
      if (subscriptions != null)
        subscriptions.remove(subscription);
    }
  }

  /**
   * Ends a durable subscription and drops its messages.
   */
  public synchronized void unsubscribe(String name) throws JMSException {
    MessageQueue subscription = (MessageQueue) m_durables.get(name);
    if (subscription == null)
      throw new InvalidDestinationException(RB.getString(this, "jms.messagemgr.NoSubscription", name));
    // Only an inactive durable subscription can be ended.
    if (subscription.isActive())
      throw new javax.jms.IllegalStateException(RB.getString(this, "jms.messagemgr.SubscriptionActive", name));
    m_durables.remove(name);
    ((Vector) m_topics.get(subscription.getTopic())).remove(subscription);
    subscription.clear();
    // The store entry is removed last, after the subscription is gone from memory.
    store().removeDurableConsumer(name);
  }

  // ---------------------------------------------------------------- garbage collection
  public int getGarbageCollectionEvent() {
    // Runs both when memory is low and on the timer.
    return GarbageCollectionService.LOW_MEMORY_EVENT | GarbageCollectionService.TIMED_EVENT;
  }

  /**
   * Drops the expired messages of every queue and subscription.
   */
  public void collectGarbage() {
    Vector all = new Vector();
    // The queues are copied under the lock and collected outside it, so a long collection does not
    // block routing. A destination deleted in between may still be collected once.
    synchronized (this) {
      all.addAll(m_queues.values());
      for (Iterator i = m_topics.values().iterator(); i.hasNext(); )
        all.addAll((Vector) i.next());
    }
    for (int i = 0; i < all.size(); i++) {
      try {
        ((MessageQueue) all.get(i)).collectGarbage();
      } catch (JMSException e) {
        // A failing queue is logged and the rest are still collected.
        getLogger().logError(e);
      }
    }
  }
}
