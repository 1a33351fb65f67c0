package solberel.rmi;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;

import jrun.naming.JndiSecurityHelper;

import solberel.kernel.ServiceAdapter;
import solberel.util.ContextUtil;
import solberel.util.RB;

/**
 * The server side of remote calls, over the JDK's RMI: exported on the Host (java.rmi.server.hostname,
 * else 127.0.0.1) and Port (0 for any port) attributes; it hands each invocation
 * to the invoker of its system. A broker declared as a service is also bound in JNDI as
 * "service/&lt;name&gt;".
 */
public class RMIBroker extends ServiceAdapter implements RMIBrokerRemote, RMIBrokerMBean
{
  /** Invoker classes by system; systems of one class share its instance. */
  private static final String[] INVOKERS = {null, "jrun.ejb.invocation.RemoteInvocationProxyImpl",
      "jrun.ejb.invocation.RemoteInvocationProxyImpl"};

  /**
   * Integer system to invoker instance, filled by init and read by getInvoker.
   */
  private Map invokers = new HashMap();
  private int port = 0;
  /**
   * Read once, when the broker is constructed.
   */
  private String host = System.getProperty("java.rmi.server.hostname", "127.0.0.1");
  private RMIBrokerRemote stub;

  public int getPort()
  {
    return port;
  }

  public void setPort(int port)
  {
    this.port = port;
  }

  public String getHost()
  {
    return host;
  }

  public void setHost(String host)
  {
    this.host = host;
  }

  public void init() throws Exception
  {
    // Entry 0 is null, so INVOKERS[i - 1] is never read at i = 0. At i = 1 equals(null) is false,
    // so a new instance is made; entry 2 names the same class and reuses entry 1's instance.
    for (int i = 0; i < INVOKERS.length; i++)
    {
      // Systems already present are kept, so a second init adds nothing.
      if (INVOKERS[i] != null && !invokers.containsKey(new Integer(i)))
        invokers.put(new Integer(i), INVOKERS[i].equals(INVOKERS[i - 1]) ? invokers.get(new Integer(i - 1))
            : Class.forName(INVOKERS[i]).newInstance());
    }
    // Runs after the invokers exist.
    super.init();
  }

  public void start() throws Exception
  {
    // A started broker is not exported twice; RMI refuses to export an object that is already
    // exported.
    if (stub == null)
    {
      Sockets sockets = new Sockets(host);
      // One Sockets object serves both ends; port 0 lets the system pick a free port.
      UnicastRemoteObject.exportObject(this, port, sockets, sockets);
      stub = (RMIBrokerRemote) RemoteObject.toStub(this);
    }
    // Binds the broker itself; rebind replaces any earlier binding under that name.
    if (getName() != null)
      ContextUtil.rebind(JndiSecurityHelper.getInitialContext(null), "service/" + getName(), this);
    super.start();
  }

  public void stop() throws Exception
  {
    // Lookups stop before the object is unexported.
    if (getName() != null)
    {
      Context ctx = JndiSecurityHelper.getInitialContext(null);
      ctx.unbind("service/" + getName());
    }
    if (stub != null)
    {
      // true unexports even while calls are in progress.
      UnicastRemoteObject.unexportObject(this, true);
      stub = null;
    }
    super.stop();
  }

  /** The stub that clients in other VMs call; null before start. */
  public RMIBrokerRemote getStub()
  {
    return stub;
  }

  public Object getInvoker(int system)
  {
    return invokers.get(new Integer(system));
  }

  public Object invoke(Invocation invocation) throws Exception
  {
    // Every class in INVOKERS must implement Invoker, or this cast fails.
    Invoker invoker = (Invoker) getInvoker(invocation.getSystem());
    // Systems with no invoker, such as 0 or any number past the table, get a RemoteException.
    if (invoker == null)
      throw new RemoteException(RB.getString(this, "RMIBroker.NoInvoker", new Integer(invocation.getSystem())));
    return invoker.invoke(invocation);
  }

  /** An invocation from another server of the cluster. */
  public Object invoke(Object invocation) throws Exception
  {
    // Any argument that is not an Invocation fails this cast.
    return invoke((Invocation) invocation);
  }

  /** Sockets on the broker's host only, whatever host a stub names. */
  static class Sockets implements RMIClientSocketFactory, RMIServerSocketFactory, Serializable
  {
    private String host;

    Sockets(String host)
    {
      this.host = host;
    }

    public Socket createSocket(String stubHost, int port) throws IOException
    {
      // The host named by the stub is ignored.
      return new Socket(host, port);
    }

    public ServerSocket createServerSocket(int port) throws IOException
    {
      // Backlog 50, listening only on the host's address.
      return new ServerSocket(port, 50, InetAddress.getByName(host));
    }

    public boolean equals(Object o)
    {
      // RMI reuses an endpoint for equal factories, so equality and the hash go by host alone.
      return o instanceof Sockets && host.equals(((Sockets) o).host);
    }

    public int hashCode()
    {
      return host.hashCode();
    }
  }
}
