package jrun.naming;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

import javax.naming.Context;

import solberel.kernel.ServiceAdapter;

/**
 * The naming service: holds the server's name space and serves it over RMI at the host and
 * port of java.naming.provider.url in SERVER-INF/jndi.properties. It also sets this VM's JNDI
 * defaults to the server's naming (JRunContextFactory, and the "java:" name space of
 * jrun.naming).
 */
public class NamingService extends ServiceAdapter {

  /** The name the naming is registered under in the RMI registry at the naming port. */
  public static final String BINDING = "JRunNaming";

  /** The "java:" name space of this VM. */
  public static final NamingTree javaNaming = new NamingTree();

  /** The server's name space, while the service lives in this VM. */
  static NamingTree naming;
  /**
   * The root context of naming; null once destroyed.
   */
  public static JRunContext rootContext;

  private static int serverPort;
  private String host;
  private Registry registry;

  /** The port the server's naming listens on. */
  public static int getServerPort() {
    return serverPort;
  }

  public void init() throws Exception {
    String root = (String) invokeMethod(findObjectInstance("JRunServer").getObjectName(), "getServerRootDirectory", null, null);
    Properties jndi = new Properties();
    InputStream in = new FileInputStream(new File(new File(root, "SERVER-INF"), "jndi.properties"));
    try {
      jndi.load(in);
    } finally {
      in.close();
    }
    String url = jndi.getProperty(Context.PROVIDER_URL);
    // host is the text before the last colon, untrimmed; the port after it is trimmed:
    // "localhost:2908" gives "localhost" and 2908.
    host = url.substring(0, url.lastIndexOf(':'));
    serverPort = Integer.parseInt(url.substring(url.lastIndexOf(':') + 1).trim());

    // An initial context factory already set for the VM is kept.
    if (System.getProperty(Context.INITIAL_CONTEXT_FACTORY) == null)
      System.setProperty(Context.INITIAL_CONTEXT_FACTORY, JRunContextFactory.class.getName());
    String prefixes = System.getProperty(Context.URL_PKG_PREFIXES);
    // jrun.naming goes first among the URL package prefixes, with the others kept after it:
    // "com.x" becomes "jrun.naming:com.x".
    if (prefixes == null || !prefixes.startsWith("jrun.naming"))
      System.setProperty(Context.URL_PKG_PREFIXES, prefixes == null ? "jrun.naming" : "jrun.naming:" + prefixes);

    naming = new NamingTree();
    rootContext = new JRunContext(naming, "", null);
    // the JMS server binds its connection factories here
    rootContext.createSubcontext("jms_provider");
    // Only after the name space exists.
    super.init();
  }

  public void start() throws Exception {
    Sockets sockets = new Sockets(host);
    // The registry and the naming share one port; RMI reuses a listening socket only for equal
    // factories, hence Sockets' equals and hashCode.
    registry = LocateRegistry.createRegistry(serverPort, sockets, sockets);
    registry.rebind(BINDING, UnicastRemoteObject.exportObject(naming, serverPort, sockets, sockets));
    super.start();
  }

  public void stop() throws Exception {
    // true unexports even with calls in progress.
    UnicastRemoteObject.unexportObject(naming, true);
    UnicastRemoteObject.unexportObject(registry, true);
    super.stop();
  }

  public void destroy() throws Exception {
    // With naming null, JRunContextFactory gives no local contexts; a request for one fails as not
    // started.
    naming = null;
    rootContext = null;
    super.destroy();
  }

  /** Sockets on the naming host only, whatever host a stub names. */
  static class Sockets implements RMIClientSocketFactory, RMIServerSocketFactory, Serializable {

    /**
     * Serialized with the client factory inside each stub.
     */
    private String host;

    Sockets(String host) {
      this.host = host;
    }

    /**
     * stubHost is ignored: clients always connect to the configured host.
     */
    public Socket createSocket(String stubHost, int port) throws IOException {
      return new Socket(host, port);
    }

    public ServerSocket createServerSocket(int port) throws IOException {
      // Listens only on the naming host's address, with a backlog of 50.
      return new ServerSocket(port, 50, InetAddress.getByName(host));
    }

    public boolean equals(Object o) {
      return o instanceof Sockets && host.equals(((Sockets) o).host);
    }

    public int hashCode() {
      return host.hashCode();
    }
  }
}
