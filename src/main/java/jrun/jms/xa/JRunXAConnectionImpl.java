/*
 * Wraps one provider queue or topic connection and creates JRunXASessionImpl sessions on it,
 * registering each one both with the superclass and in its own list. Sessions report back through
 * onSessionClose when they really close. The connection uses its list to tell whether any session
 * still has a transaction running. A connection whose status is STATUS_MARKED_CLOSED closes the
 * provider connection only once none does.
 */
package jrun.jms.xa;

import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicSession;

import jrun.jms.wrapper.enterprise.AbstractConnectionWrapper;
import jrun.jms.wrapper.enterprise.SessionWrapper;
import jrun.jms.wrapper.enterprise.StateObject;

/**
 * A provider connection seen as an XA connection: its sessions (JRunXASessionImpl) take part in
 * the caller's JTA transaction, if any. Closed within a transaction, it closes the provider's
 * connection once its last session has ended.
 */
public class JRunXAConnectionImpl extends AbstractConnectionWrapper implements JRunXAConnection {

  /**
   * The sessions this class tracks itself, queried by hasSessionInTransaction; addSession and
   * removeSession keep it in step with the superclass list.
   */
  private Vector m_sessions = new Vector();

  public JRunXAConnectionImpl(QueueConnection connection) {
    setDelegate(connection);
  }

  public JRunXAConnectionImpl(TopicConnection connection) {
    setDelegate(connection);
  }

  /**
   * Every session-creating method ends here, so each new session is registered before the caller
   * sees it. The session may already be enlisted in the caller's transaction by then, since its
   * constructor runs preMessageProcess.
   */
  private JRunXASessionImpl newSession(boolean transacted, int acknowledgeMode) throws JMSException {
    JRunXASessionImpl session = new JRunXASessionImpl(this, transacted, acknowledgeMode);
    addSession(session);
    return session;
  }

  public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {
    return newSession(transacted, acknowledgeMode);
  }

  public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {
    return newSession(transacted, acknowledgeMode);
  }

  public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
    return newSession(transacted, acknowledgeMode);
  }

  /**
   * XA sessions ask for a transacted session, though JRunXASessionImpl forces that anyway whenever
   * a transaction is active.
   */
  public XASession createXASession() throws JMSException {
    return newSession(true, Session.SESSION_TRANSACTED);
  }

  public XAQueueSession createXAQueueSession() throws JMSException {
    return newSession(true, Session.SESSION_TRANSACTED);
  }

  public XATopicSession createXATopicSession() throws JMSException {
    return newSession(true, Session.SESSION_TRANSACTED);
  }

  public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector,
                                                     ServerSessionPool sessionPool, int maxMessages) throws JMSException {
    // A Queue destination goes to the queue overload. Anything else is cast to Topic, so a
    // destination that is neither throws ClassCastException.
    return destination instanceof Queue ? createConnectionConsumer((Queue) destination, messageSelector, sessionPool, maxMessages)
        : createConnectionConsumer((Topic) destination, messageSelector, sessionPool, maxMessages);
  }

  /**
   * True while one of its sessions takes part in a transaction.
   */
  public boolean hasSessionInTransaction() {
    // Iterates over a snapshot, so sessions added or removed meanwhile do not disturb the loop.
    Object[] sessions = sessions();
    for (int i = 0; i < sessions.length; i++)
      if (((SessionWrapper) sessions[i]).TransactioninProgress())
        return true;
    return false;
  }

  private Object[] sessions() {
    return m_sessions.toArray();
  }

  public void addSession(SessionWrapper sw) {
    super.addSession(sw);
    m_sessions.add(sw);
  }

  public void removeSession(SessionWrapper sw) {
    super.removeSession(sw);
    m_sessions.remove(sw);
  }

  public boolean isTransacted() {
    return hasSessionInTransaction();
  }

  /**
   * A session ended: once none is left in a transaction, a connection closed meanwhile closes.
   */
  public void onSessionClose(XASession session) throws JMSException {
    // Removing first keeps the closing session out of the check below. For example, with two
    // sessions, the first to close leaves a marked-closed connection open while the second is
    // still in a transaction.
    removeSession((SessionWrapper) session);
    if (getConnectionStatus() == StateObject.STATUS_MARKED_CLOSED && !hasSessionInTransaction()) {
      setConnectionStatus(StateObject.STATUS_CLOSED);
      getDelegate().close();
    }
  }
}
