/*
 * A queue bound to the session that created it; a copy built through the no-argument constructor
 * has no session, and getOwningConnection returns null for it.
 */
package jrun.jms.core.client;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

/**
 * A queue created by a session for the life of its connection.
 */
public class JmsTemporaryQueue extends JmsQueue implements TemporaryQueue, JmsTemporaryDestination {

  private transient JmsSession m_session;

  public JmsTemporaryQueue() {
  }

  JmsTemporaryQueue(JmsSession session, String name) {
    super(name);
    m_session = session;
  }

  public JmsConnection getOwningConnection() {
    return m_session == null ? null : m_session.getConnection();
  }

  public void delete() throws JMSException {
    // Deletion goes first to the connection, then through the session's stub, which throws once
    // the session is closed.
    getOwningConnection().deleteTemporaryDestination(this);
    m_session.deleteTemporaryDestination(this);
  }
}
