package jrun.jms.core.server;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.Context;

import jrun.jms.core.client.JmsConnectionStubIfc;
import jrun.jms.core.client.JmsMessageListener;
import jrun.jms.core.client.JmsSessionStubIfc;
import jrun.jms.core.config.ConfigurationManagerService;
import jrun.jms.core.config.ConnectionFactoryMetaData;
import jrun.jms.core.config.TransportMetaData;
import jrun.jms.core.kernel.JmsInvoker;
import jrun.jms.core.util.JrunJMSConfigHelper;

import solberel.logger.Logger;
import solberel.logger.LoggerService;
import solberel.util.ContextUtil;
import solberel.util.RB;

/**
 * A transport for clients in other VMs: it takes their calls on the server's connections and
 * sessions (target "server" opens a connection), hands each session a listener that calls back
 * the client's VM, and binds the configured connection factories under its layer name, with
 * the environment its client stub needs to reach it.
 */
public abstract class JmsRemoteServer extends JmsInvoker implements JmsServerIfc {

  public static final String SERVER = "server";
  public static final String HOST = "jrun.jms.host";
  public static final String PORT = "jrun.jms.port";

  protected String m_host;
  protected int m_port;

  /** The layer name: TCPIP, RMI. */
  protected abstract String getLayer();

  protected abstract String getStubClassName();

  /** What the stub needs to reach this transport. */
  protected abstract Hashtable getEnvironment();

  /**
   * A listener calling the client's listener registered under the target id at that address.
   */
  protected abstract JmsMessageListener createListener(Object address, String target) throws Exception;

  /**
   * Takes the host (server-address, 127.0.0.1 by default) and the configured port, 0 for any.
   */
  public void init() throws FailedToInitialiseServerException {
    m_host = JrunJMSConfigHelper.getServerHost();
    if (m_host == null)
      m_host = "127.0.0.1";
    // A negative configured port becomes 0, meaning any free port; the subclasses read back the
    // port actually bound.
    m_port = Math.max(0, ConfigurationManagerService.instance().getTransportPort(getLayer()));
  }

  public Object invoke(Object[] request) throws Exception {
    // A request holds the target id, the method name, the parameter types and the arguments, in
    // that order.
    Object[] args = (Object[]) request[3];
    // Opening a connection takes the client id, user and password. The reply is the connection id,
    // which later requests use as their target.
    if (SERVER.equals(request[0])) {
      JmsServerConnection connection = JmsServerConnectionManager.instance().createConnection(
          (String) args[0], (String) args[1], (String) args[2]);
      register(connection.getConnectionId(), connection, JmsConnectionStubIfc.class);
      return connection.getConnectionId();
    }
    Class[] types = (Class[]) request[2];
    // A listener argument arrives as the client's callback address. It is replaced by a proxy that
    // calls the client's listener under this request's target id.
    for (int i = 0; i < types.length; i++)
      if (types[i] == JmsMessageListener.class && args[i] != null)
        args[i] = createListener(args[i], (String) request[0]);
    Object result = super.invoke(request);
    // A new session is registered and returned under its own id, so the client can address it as a
    // target.
    if (result instanceof JmsSessionStubIfc) {
      String id = ((JmsSessionStubIfc) result).getSessionId();
      register(id, result, JmsSessionStubIfc.class);
      return id;
    }
    // Any close unregisters its target once the call has run.
    if ("close".equals(request[1]))
      unregister((String) request[0]);
    return result;
  }

  /**
   * Binds each factory with the transport's server-client-class-name as its stub, or this
   * transport's own stub.
   */
  public void bindConnectionFactories(Context context) throws FailedToBindFactoriesException {
    ArrayList factories = JrunJMSConfigHelper.getConnectionFactories();
    TransportMetaData transport = ConfigurationManagerService.instance().getConfig().getServerMetaData().getTransport(getLayer());
    // Null when the server configures no transport of this layer.
    String stub = transport == null ? null : transport.getDistributedClientServerClassName();
    for (int i = 0; i < factories.size(); i++) {
      ConnectionFactoryMetaData factory = (ConnectionFactoryMetaData) factories.get(i);
      // For example, layer TCPIP and JNDI name "QCF" bind as "TCPIP/QCF".
      String name = getLayer() + "/" + factory.getJndiName();
      try {
        // A factory class needs a constructor taking (String stub class name, Hashtable
        // environment).
        Constructor constructor = Class.forName(factory.getFactoryClass()).getDeclaredConstructor(
            new Class[] {String.class, Hashtable.class});
        ContextUtil.rebind(context, name, constructor.newInstance(new Object[] {stub != null ? stub : getStubClassName(), getEnvironment()}));
        getLogger().logInfo(RB.getString(this, "jms.core.server.remote.BoundConnFactory", name, m_host, String.valueOf(m_port)));
      } catch (Exception e) {
        getLogger().logError(RB.getString(this, "jms.core.server.remote.FailedBindConnFactory", name, e.toString()));
      }
    }
  }

  protected Logger getLogger() {
    return LoggerService.createDefaultLogger();
  }
}
