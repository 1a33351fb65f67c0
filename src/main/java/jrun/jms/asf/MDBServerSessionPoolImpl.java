package jrun.jms.asf;

import java.util.Vector;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.ServerSession;
import javax.jms.Session;

import jrun.jms.core.client.JMSServerSessionPoolItf;

/**
 * A pool of server sessions that deliver the messages of a connection consumer to a message
 * listener, each session running on a thread of its own and coming back to the pool when done.
 * With a transaction required, the receipt of a message is committed once the listener had it;
 * else the connection consumer commits it before handing it over.
 */
public class MDBServerSessionPoolImpl implements JMSServerSessionPoolItf {

  /**
   * Sessions not running. A session is off this list while its thread runs and comes back through
   * recycle.
   */
  private Vector m_free = new Vector();
  private boolean m_transactionRequired;

  public MDBServerSessionPoolImpl(Connection connection, MessageListener listener, boolean transactionRequired,
                                  int size) throws JMSException {
    m_transactionRequired = transactionRequired;
    // All size sessions are made up front. With size 0, getServerSession waits until something is
    // recycled.
    for (int i = 0; i < size; i++) {
      // Sessions are not transacted whatever transactionRequired says. The commit of a receipt is
      // done by the session pool's caller, as the class comment has it.
      Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      session.setMessageListener(listener);
      m_free.add(new PooledServerSession(session));
    }
  }

  public boolean transactionRequired() {
    return m_transactionRequired;
  }

  /**
   * Waits for a free session.
   */
  public synchronized ServerSession getServerSession() throws JMSException {
    // A loop, as notifyAll wakes every waiter and another may take the session first.
    while (m_free.isEmpty()) {
      try {
        wait();
      } catch (InterruptedException e) {
        // An interrupt ends the wait as a JMSException.
        throw new JMSException(e.toString());
      }
    }
    return (ServerSession) m_free.remove(0);
  }

  public synchronized void recycle(ServerSession ss) {
    m_free.add(ss);
    notifyAll();
  }

  private class PooledServerSession implements ServerSession, Runnable {
    private Session m_session;

    PooledServerSession(Session session) {
      m_session = session;
    }

    public Session getSession() {
      return m_session;
    }

    public void start() {
      // Every start runs on a new thread.
      new Thread(this, "jms-server-session").start();
    }

    public void run() {
      try {
        m_session.run();
      } finally {
        // In finally, so the session comes back to the pool even if run throws.
        recycle(this);
      }
    }
  }
}
