package jrun.jms.core.client.tcpip;

import java.util.Hashtable;

import jrun.jms.core.client.JmsRemoteServerStub;
import jrun.jms.core.kernel.JmsInvoker;
import jrun.jms.core.kernel.ipc.Server;
import jrun.jms.core.server.JmsRemoteServer;

/**
 * The server stub of the TCPIP transport, for the host and port its factory was bound with;
 * the server calls the sessions' listeners back through an ipc Server of this VM.
 */
public class TcpipJmsServerStub extends JmsRemoteServerStub {

  private String m_host;
  private int m_port;

  public TcpipJmsServerStub(Hashtable env) {
    m_host = (String) env.get(JmsRemoteServer.HOST);
    // The port arrives as a string; Integer.parseInt throws NumberFormatException on a missing or
    // non-numeric one.
    m_port = Integer.parseInt((String) env.get(JmsRemoteServer.PORT));
  }

  protected JmsInvoker.Channel openChannel() throws Exception {
    return new JmsInvoker.Tcp(m_host, m_port);
  }

  protected Object export(JmsInvoker callbacks) throws Exception {
    String host = localAddress(m_host, m_port);
    // Port 0 lets the Server take a free port, read back below.
    Server server = new Server(0, host, callbacks);
    Thread thread = new Thread(server, "JMS TCPIP callbacks");
    // Daemon, so the callback thread does not keep the VM alive.
    thread.setDaemon(true);
    thread.start();
    // Handed out as "host:port" for the server to call back.
    return host + ":" + server.getPort();
  }
}
