package jrun.jms.core.client.rmi;

import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import jrun.jms.core.JRunJMSCoreConstants;
import jrun.jms.core.client.JmsRemoteServerStub;
import jrun.jms.core.kernel.JmsInvoker;
import jrun.jms.core.kernel.JmsRemoteInvokerIfc;

/**
 * The server stub of the RMI transport: it looks the server up in the server's naming, with
 * the JNDI properties its factory was bound with, and exports the sessions' listeners over RMI.
 */
public class RmiJmsServerStub extends JmsRemoteServerStub {

  public static final String SERVER_NAME = "jms_provider/RMI/JmsServer";

  private Hashtable m_jndi;
  private JmsRemoteInvokerIfc m_server;

  public RmiJmsServerStub(Hashtable env) {
    m_jndi = (Hashtable) env.get(JRunJMSCoreConstants.CLIENT_JNDI_PROPS);
  }

  protected synchronized JmsInvoker.Channel openChannel() throws Exception {
    if (m_server == null)
      m_server = (JmsRemoteInvokerIfc) new InitialContext(m_jndi).lookup(SERVER_NAME);
    return new JmsInvoker.Rmi(m_server);
  }

  protected Object export(JmsInvoker callbacks) throws Exception {
    String url = (String) m_jndi.get(Context.PROVIDER_URL);
    // Splits the provider URL at its last colon: "host:1099" gives host "host" and port 1099.
    int colon = url.lastIndexOf(':');
    JmsInvoker.Sockets sockets = new JmsInvoker.Sockets(
        localAddress(url.substring(0, colon), Integer.parseInt(url.substring(colon + 1))));
    // Port 0 lets RMI choose a free port, with sockets for the address localAddress picks.
    return UnicastRemoteObject.exportObject(callbacks, 0, sockets, sockets);
  }
}
