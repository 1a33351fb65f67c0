package jrun.jms.core.server;

import java.util.Hashtable;

import javax.jms.JMSException;

/**
 * Keeps the connections clients opened on this server, whatever their transport.
 */
public class JmsServerConnectionManager {

  private static JmsServerConnectionManager m_instance = new JmsServerConnectionManager();
  private Hashtable m_connections = new Hashtable();

  public static JmsServerConnectionManager instance() {
    return m_instance;
  }

  /**
   * Opens a connection for the client of the given id. User and password are not checked:
   * the server runs with no JMS security manager.
   */
  public JmsServerConnection createConnection(String clientId, String user, String password)
      throws JMSException {
    JmsServerConnection connection = new JmsServerConnection(clientId);
    m_connections.put(clientId, connection);
    return connection;
  }

  void removeConnection(JmsServerConnection connection) {
    m_connections.remove(connection.getConnectionId());
  }

  /**
   * Closes every connection, as the server stops.
   */
  public void closeAll() throws JMSException {
    Object[] connections = m_connections.values().toArray();
    for (int i = 0; i < connections.length; i++)
      ((JmsServerConnection) connections[i]).close();
  }
}
