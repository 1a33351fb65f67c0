/*
 * Publishes the JMS server over RMI. init runs the shared remote-server setup, then exports this
 * object on the configured host and port and keeps the stub. bindConnectionFactories binds that
 * stub before the factories, so init has to run first. getEnvironment gives clients the naming
 * settings they need to find it, and createListener turns a client's remote invoker into a message
 * listener proxy.
 */
package jrun.jms.core.server.rmi;

import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;

import javax.naming.Context;

import jrun.jms.core.JRunJMSCoreConstants;
import jrun.jms.core.client.JmsMessageListener;
import jrun.jms.core.kernel.JmsInvoker;
import jrun.jms.core.kernel.JmsRemoteInvokerIfc;
import jrun.jms.core.server.FailedToBindFactoriesException;
import jrun.jms.core.server.FailedToInitialiseServerException;
import jrun.jms.core.server.JmsRemoteServer;
import jrun.naming.NamingService;

import solberel.util.ContextUtil;
import solberel.util.RB;

/**
 * The RMI transport: the server is exported on the configured port and bound, as
 * RMI/JmsServer, beside its factories in jrun:jms_provider, where client stubs look it up
 * through the server's naming.
 */
public class RmiJmsServer extends JmsRemoteServer {

  /**
   * The same binding as the relative name RMI/JmsServer used in bindConnectionFactories, with the
   * jms_provider prefix in front.
   */
  public static final String SERVER_NAME = "jms_provider/RMI/JmsServer";

  /**
   * Stub from exporting this object; null until init succeeds.
   */
  private JmsRemoteInvokerIfc m_stub;

  protected String getLayer() {
    return "RMI";
  }

  protected String getStubClassName() {
    return "jrun.jms.core.client.rmi.RmiJmsServerStub";
  }

  protected Hashtable getEnvironment() {
    Hashtable jndi = new Hashtable();
    jndi.put(Context.INITIAL_CONTEXT_FACTORY, "jrun.naming.JRunContextFactory");
    // Clients resolve names through the server's naming port on this host, not through the JMS
    // port.
    jndi.put(Context.PROVIDER_URL, m_host + ":" + NamingService.getServerPort());
    Hashtable env = new Hashtable();
    env.put(JRunJMSCoreConstants.CLIENT_JNDI_PROPS, jndi);
    return env;
  }

  public void init() throws FailedToInitialiseServerException {
    super.init();
    try {
      JmsInvoker.Sockets sockets = new JmsInvoker.Sockets(m_host);
      m_stub = (JmsRemoteInvokerIfc) UnicastRemoteObject.exportObject(this, m_port, sockets, sockets);
      // Read back after export, so m_port holds the port the socket factory reports; if export
      // fails, the error message shows the configured port because this line is never reached.
      m_port = sockets.getPort();
    } catch (Exception e) {
      throw new FailedToInitialiseServerException(RB.getString(this, "jms.core.server.remote.CannotListen",
                                                               m_host + ":" + m_port, e.toString()));
    }
  }

  public void bindConnectionFactories(Context context) throws FailedToBindFactoriesException {
    try {
      // Rebound before the factories, so a failure here leaves the factories unbound too.
      ContextUtil.rebind(context, "RMI/JmsServer", m_stub);
    } catch (Exception e) {
      throw new FailedToBindFactoriesException(e.toString());
    }
    super.bindConnectionFactories(context);
  }

  protected JmsMessageListener createListener(Object address, String target) {
    return (JmsMessageListener) new JmsInvoker.Rmi((JmsRemoteInvokerIfc) address).proxy(JmsMessageListener.class, target);
  }
}
