package jrun.jms.core.server;

import java.util.Vector;

import javax.jms.JMSException;

import jrun.jms.core.client.JmsConnectionStubIfc;
import jrun.jms.core.client.JmsDestination;
import jrun.jms.core.client.JmsSessionStubIfc;
import jrun.jms.core.messagemgr.MessageManagerService;

/**
 * A client connection in the server: its sessions and the temporary destinations they
 * created, which go away with it. In the server's VM the client holds it directly as its
 * connection stub.
 */
public class JmsServerConnection implements JmsConnectionStubIfc {

  private String m_connectionId;
  private Vector m_sessions = new Vector();
  private Vector m_temporaries = new Vector();

  /**
   * Package-private: only JmsServerConnectionManager creates connections.
   */
  JmsServerConnection(String connectionId) {
    m_connectionId = connectionId;
  }

  public String getConnectionId() {
    return m_connectionId;
  }

  public JmsSessionStubIfc createSession(int ackMode, boolean transacted) throws JMSException {
    JmsServerSession session = new JmsServerSession(this, ackMode, transacted);
    m_sessions.add(session);
    return session;
  }

  void removeSession(JmsServerSession session) {
    m_sessions.remove(session);
  }

  void addTemporary(JmsDestination destination) {
    m_temporaries.add(destination);
  }

  void removeTemporary(JmsDestination destination) {
    m_temporaries.remove(destination);
  }

  public void close() throws JMSException {
    // Copied first because each session's close calls removeSession, which changes m_sessions
    // during the loop.
    Object[] sessions = m_sessions.toArray();
    for (int i = 0; i < sessions.length; i++)
      ((JmsServerSession) sessions[i]).close();
    // Temporaries are deleted only after the sessions closed, so no consumer of theirs remains.
    Object[] temporaries = m_temporaries.toArray();
    for (int i = 0; i < temporaries.length; i++)
      MessageManagerService.instance().deleteDestination((JmsDestination) temporaries[i]);
    m_temporaries.clear();
    // A second close finds nothing left to close, and the removal does nothing.
    JmsServerConnectionManager.instance().removeConnection(this);
  }

  /**
   * The client dropped its objects without closing them; the server side closes as usual.
   */
  public void destroy() throws JMSException {
    close();
  }
}
