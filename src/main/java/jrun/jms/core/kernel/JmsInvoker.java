package jrun.jms.core.kernel;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Hashtable;

import javax.jms.JMSException;

import jrun.jms.core.kernel.ipc.Client;
import jrun.jms.core.kernel.ipc.NotifierIfc;

import solberel.util.RB;

/**
 * Calls between VMs for the JMS transports: the objects registered here under an id are called
 * by requests {id, method name, parameter types, arguments}, which come over the ipc TCP
 * classes (as a NotifierIfc) or over RMI; a Channel sends such requests, and a proxy of an
 * interface turns its calls into them.
 */
public class JmsInvoker implements NotifierIfc, JmsRemoteInvokerIfc {

  /**
   * Maps id to {target, interface}. Hashtable synchronizes each call, so register, unregister and
   * lookups from ipc and RMI threads need no outer lock.
   */
  private Hashtable m_targets = new Hashtable();

  /**
   * Registers an object, callable through the methods of the interface only.
   */
  public void register(String id, Object target, Class ifc) {
    // The interface is kept with the target because invoke looks methods up on it, so a caller can
    // name only methods the interface declares or inherits.
    m_targets.put(id, new Object[] {target, ifc});
  }

  public void unregister(String id) {
    m_targets.remove(id);
  }

  /**
   * An unknown id gives a JMSException. An Exception the target throws reaches the caller as it
   * is, and an Error as a JMSException holding its text.
   */
  public Object invoke(Object[] request) throws Exception {
    Object[] target = (Object[]) m_targets.get(request[0]);
    if (target == null)
      throw new JMSException(RB.getString(this, "jms.remote.NoTarget", request[0]));
    try {
      // request[2] must match the declared parameter types exactly, since getMethod does not pick
      // an overload by its arguments. A null request[3] serves for a method without parameters.
      return ((Class) target[1]).getMethod((String) request[1], (Class[]) request[2]).invoke(target[0], (Object[]) request[3]);
    } catch (InvocationTargetException e) {
      if (e.getTargetException() instanceof Exception)
        throw (Exception) e.getTargetException();
      throw new JMSException(e.getTargetException().toString());
    }
  }

  /**
   * A request over TCP: the answer is the exception it threw, or its result in an array, as
   * the ipc server sends nothing back for null.
   */
  public Serializable notify(Object request, String notifierId) {
    try {
      // The one-element array lets a null or void result still be answered. Tcp.call takes element
      // 0 back out.
      return new Object[] {invoke((Object[]) request)};
    } catch (Exception e) {
      // The exception is returned as the answer, not thrown. Tcp.call rethrows any Exception it
      // receives.
      return e;
    }
  }

  public void disconnection(String notifierId) {
  }

  /**
   * Sends requests to the invoker at the other end.
   */
  public static abstract class Channel {

    public abstract Object call(Object[] request) throws Exception;

    public void close() throws IOException {
    }

    /**
     * A call of a method of a proxy made by proxy(), for the target of that id.
     */
    protected Object forward(String target, Method method, Object[] args) throws Exception {
      // This layout must match what JmsInvoker.invoke reads: id, method name, parameter types,
      // arguments.
      return call(new Object[] {target, method.getName(), method.getParameterTypes(), args});
    }

    public Object proxy(Class ifc, final String target) {
      return Proxy.newProxyInstance(ifc.getClassLoader(), new Class[] {ifc}, new InvocationHandler() {
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
          // Of Object's methods, only equals, hashCode and toString reach a proxy handler. They
          // are answered here without a call: equals by proxy identity, hashCode from the id, and
          // toString as the id.
          if (method.getDeclaringClass() == Object.class)
            return method.getName().equals("equals") ? Boolean.valueOf(proxy == args[0])
                : method.getName().equals("hashCode") ? (Object) new Integer(target.hashCode()) : target;
          return forward(target, method, args);
        }
      });
    }
  }

  /**
   * A channel over one ipc TCP connection, one request at a time.
   */
  public static class Tcp extends Channel {
    private Client m_client;

    public Tcp(String host, int port) throws IOException {
      m_client = new Client(host, port);
    }

    /**
     * One connection carries one request and its answer at a time. Without the lock, two threads
     * could read each other's answers.
     */
    public synchronized Object call(Object[] request) throws Exception {
      m_client.send(request);
      Object answer = m_client.receive();
      if (answer instanceof Exception)
        throw (Exception) answer;
      return ((Object[]) answer)[0];
    }

    public void close() throws IOException {
      m_client.close();
    }
  }

  /**
   * A channel to an invoker exported over RMI.
   */
  public static class Rmi extends Channel {
    private JmsRemoteInvokerIfc m_invoker;

    public Rmi(JmsRemoteInvokerIfc invoker) {
      m_invoker = invoker;
    }

    public Object call(Object[] request) throws Exception {
      return m_invoker.invoke(request);
    }
  }

  /**
   * RMI sockets on one host only, whatever host a stub names; keeps the port of the last
   * server socket, for exports on port 0.
   */
  public static class Sockets implements RMIClientSocketFactory, RMIServerSocketFactory, Serializable {
    private String m_host;
    /**
     * The chosen port is local to the VM that made the server socket. A deserialized copy holds 0.
     */
    private transient int m_port;

    public Sockets(String host) {
      m_host = host;
    }

    public Socket createSocket(String stubHost, int port) throws IOException {
      // stubHost is ignored, so every client socket goes to m_host.
      return new Socket(m_host, port);
    }

    public ServerSocket createServerSocket(int port) throws IOException {
      ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName(m_host));
      // Recorded so that getPort gives the port picked for an export on port 0. A later server
      // socket overwrites it.
      m_port = socket.getLocalPort();
      return socket;
    }

    public int getPort() {
      return m_port;
    }

    /**
     * RMI compares socket factories with equals to share connections and listening ports, so two
     * factories for the same host count as one.
     */
    public boolean equals(Object o) {
      return o instanceof Sockets && m_host.equals(((Sockets) o).m_host);
    }

    public int hashCode() {
      return m_host.hashCode();
    }
  }
}
