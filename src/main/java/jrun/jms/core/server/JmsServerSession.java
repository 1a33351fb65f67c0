package jrun.jms.core.server;

import java.util.Hashtable;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import jrun.jms.core.client.JmsDestination;
import jrun.jms.core.client.JmsMessageListener;
import jrun.jms.core.client.JmsQueue;
import jrun.jms.core.client.JmsSessionStubIfc;
import jrun.jms.core.client.JmsTemporaryDestination;
import jrun.jms.core.client.JmsTopic;
import jrun.jms.core.message.MessageImpl;
import jrun.jms.core.messagemgr.MessageManagerService;
import jrun.jms.core.messagemgr.MessageQueue;
import jrun.jms.core.scheduler.JMSSchedulerService;
import jrun.jms.core.util.IdGenerator;

import org.exolab.jms.selector.Selector;

import solberel.logger.LoggerService;
import solberel.util.RB;

/**
 * A client session in the server. Its consumers take messages from a queue, or from their
 * topic subscription, each through an endpoint known by the consumer's client id. What it hands
 * out stays unacknowledged, and goes back to where it came from, marked redelivered, on
 * recover, rollback or close; in a transacted session the messages sent wait for the commit.
 * Consumers with a listener get their messages pushed, one at a time, by a run of this
 * session on the JMS scheduler.
 */
public class JmsServerSession implements JmsSessionStubIfc, Runnable {

  /**
   * A consumer of the session: where it takes messages from and how.
   */
  private static class Endpoint {
    /**
     * The consumer's client id, stamped on each message handed out.
     */
    long clientId;
    MessageQueue source;
    Selector selector;
    /**
     * True when run() pushes this consumer's messages to the listener instead of receiveMessage
     * handing them out.
     */
    boolean async;
    boolean closed;
    /**
     * The browser's snapshot, taken at its first receiveMessages call and used up from the front.
     */
    Vector browsed;

    Endpoint(long clientId, MessageQueue source, Selector selector) {
      this.clientId = clientId;
      this.source = source;
      this.selector = selector;
    }
  }

  private JmsServerConnection m_connection;
  private String m_sessionId = IdGenerator.generate();
  private int m_ackMode;
  private boolean m_transacted;
  private Hashtable m_endpoints = new Hashtable();
  private Vector m_unacked = new Vector();   // {MessageImpl, MessageQueue} in delivery order
  /**
   * Messages of a transacted session, held in send order until commit.
   */
  private Vector m_sent = new Vector();
  private JmsMessageListener m_listener;
  private boolean m_started;
  private boolean m_closed;
  /**
   * m_scheduled is true while a run is queued or under way. m_pending is true when a message came
   * since the run last looked. Both are read and written under this session's lock.
   */
  private boolean m_scheduled;
  private boolean m_pending;

  JmsServerSession(JmsServerConnection connection, int ackMode, boolean transacted) {
    m_connection = connection;
    m_ackMode = ackMode;
    m_transacted = transacted;
  }

  public String getSessionId() {
    return m_sessionId;
  }

  private MessageManagerService manager() {
    return MessageManagerService.instance();
  }

  private Endpoint endpoint(long clientId) throws JMSException {
    // Endpoints are keyed by the Long of the client id.
    Endpoint endpoint = (Endpoint) m_endpoints.get(new Long(clientId));
    if (endpoint == null)
      throw new JMSException(RB.getString(this, "jms.server.session.NoConsumer", String.valueOf(clientId)));
    return endpoint;
  }

  private static Selector selector(String selector) throws JMSException {
    // A null or blank selector means none, so every message matches.
    return selector == null || selector.trim().length() == 0 ? null : new Selector(selector);
  }

  // ---------------------------------------------------------------- sending
  public void sendMessage(Message message) throws JMSException {
    // A copy is stamped with this connection's id, so later changes to the client's object do not
    // reach it.
    MessageImpl copy = ((MessageImpl) message).copy();
    copy.setConnectionId(m_connection.getConnectionId());
    if (m_transacted)
      m_sent.add(copy);
    else
      manager().send(copy);
  }

  // ---------------------------------------------------------------- receiving
  /**
   * Hands out a copy of a message taken from the endpoint's source, keeping the original
   * until it is acknowledged.
   */
  private MessageImpl deliver(Endpoint endpoint, MessageImpl message) throws JMSException {
    // The original is kept with its source, so acknowledge or recover reaches the queue it came
    // from.
    m_unacked.add(new Object[] {message, endpoint.source});
    MessageImpl copy = message.copy();
    copy.setClientId(endpoint.clientId);
    copy.setReadOnly(true);
    return copy;
  }

  public Message receiveMessage(long clientId, long wait) throws JMSException {
    Endpoint endpoint = endpoint(clientId);
    MessageQueue source = endpoint.source;
    // wait < 0 polls once, 0 waits until a message or a close, and > 0 waits up to wait ms. For
    // example, 500 returns null about 500 ms later if nothing came.
    long end = System.currentTimeMillis() + wait;
    // startMessageDelivery and deleteConsumer call wakeUp on this source, so the loop looks again.
    synchronized (source) {
      while (!endpoint.closed && !m_closed) {
        if (m_started) {
          MessageImpl message = source.poll(endpoint.selector);
          if (message != null)
            return deliver(endpoint, message);
        }
        // Recomputed each pass, so early wake-ups do not stretch the total wait.
        long left = end - System.currentTimeMillis();
        if (wait < 0 || (wait > 0 && left <= 0))
          break;
        try {
          // While delivery is stopped, no poll is made but the wait still runs.
          source.wait(wait == 0 ? 0 : left);
        } catch (InterruptedException e) {
          // An interrupt ends the receive with null.
          break;
        }
      }
    }
    return null;
  }

  /**
   * For a browser: the next messages of what the queue held at the first call.
   */
  public Vector receiveMessages(long clientId, int count) throws JMSException {
    Endpoint endpoint = endpoint(clientId);
    // The snapshot is taken once, so messages arriving later are not seen. Browsed messages stay
    // on the queue and are never unacknowledged.
    if (endpoint.browsed == null)
      endpoint.browsed = endpoint.source.browse(endpoint.selector);
    Vector messages = new Vector();
    while (messages.size() < count && !endpoint.browsed.isEmpty()) {
      MessageImpl copy = ((MessageImpl) endpoint.browsed.remove(0)).copy();
      copy.setReadOnly(true);
      messages.add(copy);
    }
    return messages;
  }

  /**
   * In client-acknowledge mode the message acknowledges all the session consumed; in the
   * automatic modes the one message; a transacted session acknowledges on commit.
   */
  public void acknowledgeMessage(long clientId, String messageId) throws JMSException {
    if (m_transacted)
      return;
    // In client-acknowledge mode any id acknowledges everything this session handed out, across
    // all its consumers.
    if (m_ackMode == Session.CLIENT_ACKNOWLEDGE)
      acknowledge(null);
    else
      acknowledge(new String[] {messageId});
  }

  /**
   * Acknowledges the given messages, or all unacknowledged ones when ids is null.
   */
  private void acknowledge(String[] ids) throws JMSException {
    Object[] unacked = m_unacked.toArray();
    for (int i = 0; i < unacked.length; i++) {
      Object[] entry = (Object[]) unacked[i];
      MessageImpl message = (MessageImpl) entry[0];
      boolean match = ids == null;
      // When ids is null, match starts true, so ids is never read.
      for (int j = 0; !match && j < ids.length; j++)
        match = message.getJMSMessageID().equals(ids[j]);
      // remove is false when recover or an earlier acknowledge already took the entry, so each
      // source is acknowledged once.
      if (match && m_unacked.remove(entry))
        ((MessageQueue) entry[1]).acknowledge(message);
    }
  }

  // ---------------------------------------------------------------- destinations and consumers
  public void createQueue(JmsQueue queue) throws JMSException {
    manager().getQueue(queue);
    if (queue instanceof JmsTemporaryDestination)
      m_connection.addTemporary(queue);
  }

  public void createTopic(JmsTopic topic) throws JMSException {
    manager().getTopic(topic);
    if (topic instanceof JmsTemporaryDestination)
      m_connection.addTemporary(topic);
  }

  public void deleteTemporaryDestination(JmsDestination destination) throws JMSException {
    manager().deleteDestination(destination);
    m_connection.removeTemporary(destination);
  }

  public void createReceiver(JmsQueue queue, long clientId, String selector) throws JMSException {
    // The same client id replaces an existing endpoint. Browsers use the same kind of endpoint.
    m_endpoints.put(new Long(clientId), new Endpoint(clientId, manager().getQueue(queue), selector(selector)));
  }

  public void createBrowser(JmsQueue queue, long clientId, String selector) throws JMSException {
    createReceiver(queue, clientId, selector);
  }

  public void createSubscriber(JmsTopic topic, String name, long clientId, String selector, boolean noLocal)
      throws JMSException {
    MessageQueue subscription = manager().subscribe(topic, name, selector, noLocal,
                                                    m_connection.getConnectionId());
    // The selector goes to the subscription, so this endpoint polls without one.
    m_endpoints.put(new Long(clientId), new Endpoint(clientId, subscription, null));
  }

  public void deleteConsumer(long clientId) throws JMSException {
    Endpoint endpoint = (Endpoint) m_endpoints.remove(new Long(clientId));
    if (endpoint != null) {
      // closed is set before wakeUp, so a receive waiting on the source ends with null.
      endpoint.closed = true;
      endpoint.source.removeListener(this);
      endpoint.source.wakeUp();
      if (endpoint.source.isSubscription())
        manager().closeSubscription(endpoint.source);
    }
  }

  public void unsubscribe(String name) throws JMSException {
    manager().unsubscribe(name);
  }

  // ---------------------------------------------------------------- delivery to listeners
  public void setMessageListener(JmsMessageListener listener) {
    m_listener = listener;
  }

  public void enableAsynchronousDelivery(long clientId, boolean enable) throws JMSException {
    Endpoint endpoint = endpoint(clientId);
    endpoint.async = enable;
    if (enable)
      endpoint.source.addListener(this);
    else
      endpoint.source.removeListener(this);
    // Messages already waiting reach a listener just enabled.
    messageAvailable();
  }

  public void startMessageDelivery() {
    m_started = true;
    Object[] endpoints = m_endpoints.values().toArray();
    for (int i = 0; i < endpoints.length; i++)
      ((Endpoint) endpoints[i]).source.wakeUp();
    // Receives waiting while delivery was stopped poll now, and listeners get what is already
    // waiting.
    messageAvailable();
  }

  public void stopMessageDelivery() {
    // run() and receiveMessage check m_started at each pass, so a run under way stops after its
    // current message.
    m_started = false;
  }

  /**
   * Called when a source of this session's listeners got a message: schedules a run unless one
   * is under way, which then makes one more pass.
   */
  public void messageAvailable() {
    synchronized (this) {
      if (m_closed || !m_started || m_listener == null)
        return;
      // Set even while a run is scheduled, so that run makes one more pass and does not miss this
      // message.
      m_pending = true;
      if (m_scheduled)
        return;
      m_scheduled = true;
    }
    // Queued outside the lock.
    JMSSchedulerService.instance().add(this);
  }

  public void run() {
    while (true) {
      synchronized (this) {
        // m_scheduled is cleared under the lock messageAvailable checks, so a notice between the
        // last pass and this exit still schedules a new run.
        if (!m_pending || m_closed || !m_started) {
          m_scheduled = false;
          return;
        }
        m_pending = false;
      }
      boolean delivered = true;
      // Each pass takes at most one message per endpoint, and passes repeat while any endpoint
      // delivered.
      while (delivered && m_started && !m_closed) {
        delivered = false;
        Object[] endpoints = m_endpoints.values().toArray();
        for (int i = 0; i < endpoints.length && m_started && !m_closed; i++) {
          Endpoint endpoint = (Endpoint) endpoints[i];
          if (!endpoint.async || endpoint.closed)
            continue;
          try {
            MessageImpl message = endpoint.source.poll(endpoint.selector);
            if (message != null) {
              delivered = true;
              m_listener.onMessage(deliver(endpoint, message));
            }
          } catch (Exception e) {
            LoggerService.createDefaultLogger().logError(e);
          }
        }
      }
    }
  }

  // ---------------------------------------------------------------- transactions
  public void commit() throws JMSException {
    Object[] sent = m_sent.toArray();
    // Cleared before sending.
    m_sent.clear();
    for (int i = 0; i < sent.length; i++)
      manager().send((MessageImpl) sent[i]);
    // Acknowledges every message this session handed out, across all its consumers.
    acknowledge(null);
  }

  public void commit(String[] messageIds) throws JMSException {
    // Only acknowledges; messages in m_sent stay held.
    acknowledge(messageIds);
  }

  public void rollback() throws JMSException {
    m_sent.clear();
    recover();
  }

  /**
   * Gives the unacknowledged messages back to their sources, to be delivered again.
   */
  public void recover() throws JMSException {
    Object[] unacked = m_unacked.toArray();
    // Cleared first; each original is marked redelivered before it goes back to its source.
    m_unacked.clear();
    for (int i = 0; i < unacked.length; i++) {
      Object[] entry = (Object[]) unacked[i];
      ((MessageImpl) entry[0]).setJMSRedelivered(true);
      ((MessageQueue) entry[1]).restore((MessageImpl) entry[0]);
    }
  }

  public void close() throws JMSException {
    // Consumers go first so nothing takes from their sources. m_closed then stops any run.
    // Rollback then restores what was handed out and drops unsent messages.
    Object[] clientIds = m_endpoints.keySet().toArray();
    for (int i = 0; i < clientIds.length; i++)
      deleteConsumer(((Long) clientIds[i]).longValue());
    synchronized (this) {
      m_closed = true;
    }
    rollback();
    m_connection.removeSession(this);
  }
}
