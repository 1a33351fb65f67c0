/*
 * Serves the JMS server over its own TCP protocol. init opens an ipc Server with this object as
 * its handler and runs it on a daemon thread. notify records which ipc notifier carries each
 * connection opened by a server-level request. When that TCP link drops, disconnection uses the
 * record to close the JMS connection.
 */
package jrun.jms.core.server.tcpip;

import java.util.Hashtable;

import jrun.jms.core.client.JmsMessageListener;
import jrun.jms.core.kernel.JmsInvoker;
import jrun.jms.core.kernel.ipc.Server;
import jrun.jms.core.server.FailedToInitialiseServerException;
import jrun.jms.core.server.JmsRemoteServer;
import jrun.jms.core.server.JmsServerConnectionManager;

import solberel.util.RB;

/**
 * The TCPIP transport: an ipc Server on the configured port takes the requests of client stubs,
 * each connection and each session over a TCP connection of its own; a connection whose TCP
 * connection drops is closed.
 */
public class TcpipJmsServer extends JmsRemoteServer {

  private Server m_server;
  private Hashtable m_connections = new Hashtable();   // ipc notifier id -> JMS connection id

  protected String getLayer() {
    return "TCPIP";
  }

  protected String getStubClassName() {
    return "jrun.jms.core.client.tcpip.TcpipJmsServerStub";
  }

  protected Hashtable getEnvironment() {
    Hashtable env = new Hashtable();
    env.put(HOST, m_host);
    env.put(PORT, String.valueOf(m_port));
    return env;
  }

  public void init() throws FailedToInitialiseServerException {
    super.init();
    try {
      m_server = new Server(m_port, m_host, this);
    } catch (Exception e) {
      throw new FailedToInitialiseServerException(RB.getString(this, "jms.core.server.remote.CannotListen",
                                                               m_host + ":" + m_port, e.toString()));
    }
    // Taken from the server once it is listening, so the thread name and the PORT that
    // getEnvironment hands to clients match the port actually in use.
    m_port = m_server.getPort();
    Thread thread = new Thread(m_server, "JMS TCPIP " + m_port);
    // Daemon, so this thread alone does not keep the JVM running.
    thread.setDaemon(true);
    thread.start();
  }

  public java.io.Serializable notify(Object request, String notifierId) {
    java.io.Serializable answer = super.notify(request, notifierId);
    // Only server-level requests whose answer is an array are recorded, and the array's first
    // element is taken as the new connection's id.
    if (SERVER.equals(((Object[]) request)[0]) && answer instanceof Object[])
      m_connections.put(notifierId, ((Object[]) answer)[0]);
    return answer;
  }

  public void disconnection(String notifierId) {
    // A notifier that never opened a connection has no entry, so its drop does nothing.
    Object connection = m_connections.remove(notifierId);
    if (connection != null) {
      try {
        // Calls close with no arguments on the recorded connection; any failure is swallowed.
        invoke(new Object[] {connection, "close", new Class[0], new Object[0]});
      } catch (Exception e) {
        // already closed by its client
      }
    }
  }

  protected JmsMessageListener createListener(Object address, String target) throws Exception {
    String hostPort = (String) address;
    // Splits at the last colon, so "client:4567" gives host client and port 4567. An address with
    // no colon makes substring throw, and the exception passes to the caller.
    int colon = hostPort.lastIndexOf(':');
    return (JmsMessageListener) new JmsInvoker.Tcp(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)))
        .proxy(JmsMessageListener.class, target);
  }
}
