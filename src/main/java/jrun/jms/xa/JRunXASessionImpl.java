/*
 * Gives a J2EE component a JMS session whose work follows the caller's JTA transaction. Each
 * instance wraps one provider session made through its ConnectionWrapper; if a transaction was
 * active at creation, that session is transacted. An inner XAResource is enlisted in the current
 * transaction before each send, publish or receive, via preMessageProcess, which
 * JRunMessageProcessorWrapper calls. The transaction manager then drives the resource's commit or
 * rollback, which commits or rolls back the provider session and calls cleanUpSession. Closing is
 * deferred while m_tx is set; closeDelegate finally notifies the owning connection through
 * onSessionClose.
 */
package jrun.jms.xa;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.TransactionInProgressException;
import javax.jms.XASession;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jrun.jms.core.util.JRunServiceHelper;
import jrun.jms.wrapper.enterprise.ConnectionWrapper;
import jrun.jms.wrapper.enterprise.JRunMessageProcessorWrapper;
import jrun.jms.wrapper.enterprise.StateObject;

import solberel.util.RB;

/**
 * A session of a JRunXAConnectionImpl. Created while the caller is in a JTA transaction, its
 * provider session is a transacted one, enlisted through an XAResource in that transaction (and
 * in the next one it is used in): what it sends goes out when the transaction commits, and is
 * dropped when it rolls back. Closed within the transaction, it closes when that has ended.
 */
public class JRunXASessionImpl implements JRunXASession {

  /**
   * The connection that created this session. Its delegate supplies the provider session, and it
   * is told through onSessionClose when this session closes.
   */
  private ConnectionWrapper m_connection;
  private Session m_delegate;
  /**
   * Whether a JTA transaction was active at construction. It is fixed for the session's life,
   * gates enlistment and forbids local commit and rollback.
   */
  private boolean m_jta;
  /**
   * The transaction the resource is currently enlisted in, or null between transactions; non-null
   * means a transaction is in progress.
   */
  private Transaction m_tx;
  /**
   * Branch id given by the transaction manager through SessionResource.start and cleared by
   * cleanUpSession.
   */
  private Xid m_xid;
  private int m_status = StateObject.STATUS_STARTED;
  /**
   * One resource per session; isSameRM compares by identity, so the transaction manager treats
   * each session as its own resource manager.
   */
  private XAResource m_resource = new SessionResource();

  public JRunXASessionImpl(ConnectionWrapper connection, boolean transacted, int acknowledgeMode) throws JMSException {
    // Must come before the next call, which reads the connection's delegate to create the provider
    // session.
    setConnectionWrapper(connection);
    SetInitialTransactionAttributes(transacted, acknowledgeMode);
  }

  public void setConnectionWrapper(ConnectionWrapper connectionWrapper) {
    m_connection = connectionWrapper;
  }

  /**
   * Creates the provider's session, a transacted one when the caller is in a transaction.
   */
  public void SetInitialTransactionAttributes(boolean transacted, int acknowledgeMode) throws JMSException {
    // With a transaction active, the caller's arguments are overridden: for example, (false,
    // AUTO_ACKNOWLEDGE) becomes (true, SESSION_TRANSACTED).
    m_jta = JRunServiceHelper.getTransaction() != null;
    if (m_jta) {
      transacted = true;
      acknowledgeMode = Session.SESSION_TRANSACTED;
    }
    // A queue session needs both a QueueConnection delegate and the PTP flag. Otherwise the
    // delegate is cast to TopicConnection, which throws ClassCastException for a connection that
    // is only a queue connection.
    if (m_connection.getDelegate() instanceof QueueConnection && m_connection.getUsePTPDomain())
      setDelegate(((QueueConnection) m_connection.getDelegate()).createQueueSession(transacted, acknowledgeMode));
    else
      setDelegate(((TopicConnection) m_connection.getDelegate()).createTopicSession(transacted, acknowledgeMode));
    // Enlists at once, so a session made inside a transaction joins it before its first message.
    preMessageProcess();
  }

  public void setDelegate(Session delegate) {
    m_delegate = delegate;
  }

  public Session getDelegate() {
    return m_delegate;
  }

  public XASession getXADelegate() {
    // Null unless the provider session itself is an XASession.
    return m_delegate instanceof XASession ? (XASession) m_delegate : null;
  }

  public XAResource getXAResource() {
    return m_resource;
  }

  public boolean TransactioninProgress() {
    return m_tx != null;
  }

  public boolean sameTransaction(Xid xid) {
    // A null xid never matches, even while m_xid is null.
    return xid != null && xid.equals(m_xid);
  }

  /**
   * Enlists the session in the caller's transaction, if it has one the session is not in yet.
   * @return true if the session is in a transaction
   */
  public synchronized boolean preMessageProcess() throws JMSException {
    // Sessions created outside a transaction never enlist, even if they are later used inside one.
    if (m_jta) {
      Transaction tx = JRunServiceHelper.getTransaction();
      // Enlists once per transaction: repeated sends in the same transaction skip this, and a new
      // transaction after cleanUpSession enlists again.
      if (tx != null && !tx.equals(m_tx)) {
        try {
          tx.enlistResource(m_resource);
        } catch (Exception e) {
          // On failure m_tx keeps its old value, and the cause is linked to the JMSException.
          JMSException jmse = new JMSException(RB.getString(this, "jms.xa.EnlistFailed", e.toString()));
          jmse.setLinkedException(e);
          throw jmse;
        }
        m_tx = tx;
      }
    }
    return m_tx != null;
  }

  public boolean postMessageProcess(boolean success) throws JMSException {
    // Returns the given flag unchanged; nothing is done after a message call.
    return success;
  }

  /**
   * The transaction has ended: a session closed meanwhile closes now.
   */
  public synchronized void cleanUpSession() throws JMSException {
    // Clearing m_tx lets the next preMessageProcess enlist in a new transaction and lets close act
    // at once.
    m_tx = null;
    m_xid = null;
    // A close requested during the transaction is carried out here.
    if (m_status == StateObject.STATUS_MARKED_CLOSED)
      closeDelegate();
  }

  private void closeDelegate() throws JMSException {
    // Set before the provider call, so session() rejects further use even if that close throws.
    m_status = StateObject.STATUS_CLOSED;
    // The provider session is closed first. Then the connection, which must be a JRunXAConnection,
    // unregisters this session and may close itself.
    m_delegate.close();
    ((JRunXAConnection) m_connection).onSessionClose(this);
  }

  public synchronized void close() throws JMSException {
    // Only a started session acts; closing a marked or closed session again does nothing.
    if (m_status == StateObject.STATUS_STARTED) {
      // While a transaction is in progress, the provider session must stay open for the coming
      // commit or rollback, so closing is only marked.
      if (TransactioninProgress())
        m_status = StateObject.STATUS_MARKED_CLOSED;
      else
        closeDelegate();
    }
  }

  private Session session() throws JMSException {
    // Both marked-closed and closed sessions refuse use, so a session closed within a transaction
    // cannot be used again before that transaction ends.
    if (m_status != StateObject.STATUS_STARTED)
      throw new javax.jms.IllegalStateException(RB.getString(this, "jms.wrapper.Closed", "session"));
    return m_delegate;
  }

  private Object wrap(Object processor) {
    // Producers and consumers go through JRunMessageProcessorWrapper, which calls
    // preMessageProcess before each send, publish or receive, so the current transaction is
    // joined.
    return JRunMessageProcessorWrapper.wrap(processor, this);
  }

  // ---------------------------------------------------------------- transactions
  public boolean getTransacted() throws JMSException {
    return session().getTransacted();
  }

  public int getAcknowledgeMode() throws JMSException {
    return session().getAcknowledgeMode();
  }

  /**
   * Within a JTA transaction the transaction manager commits.
   */
  public void commit() throws JMSException {
    // The check uses m_jta, so it holds for the session's whole life, even after its transaction
    // has ended.
    if (m_jta)
      throw new TransactionInProgressException(RB.getString(this, "jms.xa.InTransaction", "commit"));
    session().commit();
  }

  public void rollback() throws JMSException {
    if (m_jta)
      throw new TransactionInProgressException(RB.getString(this, "jms.xa.InTransaction", "rollback"));
    session().rollback();
  }

  public void recover() throws JMSException {
    session().recover();
  }

  /**
   * Returns this rather than the provider session, so callers keep going through the status checks
   * and enlistment.
   */
  public Session getSession() throws JMSException {
    return this;
  }

  public QueueSession getQueueSession() throws JMSException {
    return this;
  }

  public TopicSession getTopicSession() throws JMSException {
    return this;
  }

  // ---------------------------------------------------------------- messages
  public BytesMessage createBytesMessage() throws JMSException { return session().createBytesMessage(); }
  /**
   * Message factories and listener calls reach the provider session through session(), so they
   * fail after close.
   */
  public MapMessage createMapMessage() throws JMSException { return session().createMapMessage(); }
  public Message createMessage() throws JMSException { return session().createMessage(); }
  public ObjectMessage createObjectMessage() throws JMSException { return session().createObjectMessage(); }
  public ObjectMessage createObjectMessage(Serializable object) throws JMSException { return session().createObjectMessage(object); }
  public StreamMessage createStreamMessage() throws JMSException { return session().createStreamMessage(); }
  public TextMessage createTextMessage() throws JMSException { return session().createTextMessage(); }
  public TextMessage createTextMessage(String text) throws JMSException { return session().createTextMessage(text); }

  public MessageListener getMessageListener() throws JMSException { return session().getMessageListener(); }
  public void setMessageListener(MessageListener listener) throws JMSException { session().setMessageListener(listener); }
  /**
   * Goes to the provider session directly, with no status check.
   */
  public void run() { m_delegate.run(); }

  // ---------------------------------------------------------------- destinations, producers and consumers
  public Queue createQueue(String name) throws JMSException { return session().createQueue(name); }
  public Topic createTopic(String name) throws JMSException { return session().createTopic(name); }
  public TemporaryQueue createTemporaryQueue() throws JMSException { return session().createTemporaryQueue(); }
  public TemporaryTopic createTemporaryTopic() throws JMSException { return session().createTemporaryTopic(); }
  public void unsubscribe(String name) throws JMSException { session().unsubscribe(name); }
  public QueueBrowser createBrowser(Queue queue) throws JMSException { return session().createBrowser(queue); }
  public QueueBrowser createBrowser(Queue queue, String selector) throws JMSException { return session().createBrowser(queue, selector); }

  public MessageProducer createProducer(Destination destination) throws JMSException {
    return (MessageProducer) wrap(session().createProducer(destination));
  }

  public MessageConsumer createConsumer(Destination destination) throws JMSException {
    return (MessageConsumer) wrap(session().createConsumer(destination));
  }

  public MessageConsumer createConsumer(Destination destination, String selector) throws JMSException {
    return (MessageConsumer) wrap(session().createConsumer(destination, selector));
  }

  public MessageConsumer createConsumer(Destination destination, String selector, boolean noLocal) throws JMSException {
    return (MessageConsumer) wrap(session().createConsumer(destination, selector, noLocal));
  }

  public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
    return (TopicSubscriber) wrap(session().createDurableSubscriber(topic, name));
  }

  public TopicSubscriber createDurableSubscriber(Topic topic, String name, String selector, boolean noLocal) throws JMSException {
    return (TopicSubscriber) wrap(session().createDurableSubscriber(topic, name, selector, noLocal));
  }

  public QueueReceiver createReceiver(Queue queue) throws JMSException {
    // Casts the provider session to QueueSession, which throws ClassCastException for a topic
    // session created while the PTP flag was off.
    return (QueueReceiver) wrap(((QueueSession) session()).createReceiver(queue));
  }

  public QueueReceiver createReceiver(Queue queue, String selector) throws JMSException {
    return (QueueReceiver) wrap(((QueueSession) session()).createReceiver(queue, selector));
  }

  public QueueSender createSender(Queue queue) throws JMSException {
    return (QueueSender) wrap(((QueueSession) session()).createSender(queue));
  }

  public TopicSubscriber createSubscriber(Topic topic) throws JMSException {
    // Casts to TopicSession; a provider QueueSession that does not also implement TopicSession
    // throws ClassCastException.
    return (TopicSubscriber) wrap(((TopicSession) session()).createSubscriber(topic));
  }

  public TopicSubscriber createSubscriber(Topic topic, String selector, boolean noLocal) throws JMSException {
    return (TopicSubscriber) wrap(((TopicSession) session()).createSubscriber(topic, selector, noLocal));
  }

  public TopicPublisher createPublisher(Topic topic) throws JMSException {
    return (TopicPublisher) wrap(((TopicSession) session()).createPublisher(topic));
  }

  /**
   * The session in a transaction: commits or rolls back the provider's transacted session as
   * the transaction ends (all it sent waits for that).
   */
  private class SessionResource implements XAResource {
    /**
     * Stored only to be returned by getTransactionTimeout.
     */
    private int m_timeout;

    public void start(Xid xid, int flags) {
      // Records the branch for sameTransaction; the flags are not examined.
      m_xid = xid;
    }

    public void end(Xid xid, int flags) {
    }

    public int prepare(Xid xid) {
      // Always votes OK, since the transacted provider session holds the work until commit.
      return XA_OK;
    }

    /**
     * onePhase is ignored; both paths commit the provider session in one step.
     */
    public void commit(Xid xid, boolean onePhase) throws XAException {
      complete(true);
    }

    public void rollback(Xid xid) throws XAException {
      complete(false);
    }

    private void complete(boolean commit) throws XAException {
      // cleanUpSession runs only after the provider commit or rollback succeeds. On a JMSException
      // it is skipped, and the failure reaches the transaction manager as XAER_RMERR with the
      // JMSException as its cause.
      try {
        if (commit)
          m_delegate.commit();
        else
          m_delegate.rollback();
        cleanUpSession();
      } catch (JMSException e) {
        XAException xae = new XAException(XAException.XAER_RMERR);
        xae.initCause(e);
        throw xae;
      }
    }

    public void forget(Xid xid) {
    }

    public Xid[] recover(int flag) {
      // Reports no in-doubt branches.
      return new Xid[0];
    }

    public boolean isSameRM(XAResource resource) {
      return resource == this;
    }

    public int getTransactionTimeout() {
      return m_timeout;
    }

    public boolean setTransactionTimeout(int seconds) {
      m_timeout = seconds;
      return true;
    }
  }
}
