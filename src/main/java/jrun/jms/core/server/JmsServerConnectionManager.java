package jrun.jms.core.server;

import java.util.Hashtable;

import javax.jms.JMSException;

import jrun.jms.security.JMSSecurityManagerItf;

/**
 * Keeps the connections clients opened on this server, whatever their transport.
 */
public class JmsServerConnectionManager {

  private static JmsServerConnectionManager m_instance = new JmsServerConnectionManager();
  private Hashtable m_connections = new Hashtable();
  private JMSSecurityManagerItf m_security;

  public static JmsServerConnectionManager instance() {
    return m_instance;
  }

  /**
   * Opens a connection for the client of the given id. A user and password are checked by the
   * JMS security manager, if one runs; without a user the connection is anonymous.
   */
  public JmsServerConnection createConnection(String clientId, String user, String password)
      throws JMSException {
    // Without a user there is no check, even while security runs. A failed check throws before any
    // connection exists.
    if (m_security != null && user != null)
      m_security.authenticate(user, password);
    JmsServerConnection connection = new JmsServerConnection(clientId);
    // Keyed by client id; a second connection with the same id replaces the entry.
    m_connections.put(clientId, connection);
    return connection;
  }

  public void setSecurityManager(JMSSecurityManagerItf security) {
    m_security = security;
  }

  void removeConnection(JmsServerConnection connection) {
    m_connections.remove(connection.getConnectionId());
  }

  /**
   * Closes every connection, as the server stops.
   */
  public void closeAll() throws JMSException {
    // Copied because each close removes its own entry from m_connections.
    Object[] connections = m_connections.values().toArray();
    for (int i = 0; i < connections.length; i++)
      ((JmsServerConnection) connections[i]).close();
  }
}
