/*
 * Starts the server ORB through ORBManager on a free port, after keytool has made a key store and
 * a trust store in a temporary jrun home, and checks it from separate client ORBs. One client
 * resolves a bound RMI-IIOP object through the name service and calls it. It also inspects the
 * tagged components of the references and uses its own interceptor to send a transaction context
 * with a nil coordinator. Another client, built with the SSL socket factory, must choose the
 * server's SSL listener for the name service. The first client is kept in a static field so the
 * @AfterAll method can destroy it along with the server ORB.
 */
package solberel.iiop;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.rmi.PortableRemoteObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

public class ORBManagerTest {
  @TempDir
  static File home;
  /**
   * Found by binding port 0 and closing the socket before the ORB starts.
   */
  static int port;
  /**
   * Public and static because components casts it, so it must already be set when components is
   * called.
   */
  public static ORB client;

  public interface Hello extends Remote {
    String hello(String name) throws RemoteException;

    /**
     * Returns what the server side saw about the transaction context of this very call.
     */
    boolean nullTxContext() throws RemoteException;
  }

  public static class HelloImpl extends PortableRemoteObject implements Hello {
    public HelloImpl() throws RemoteException {
    }

    public String hello(String name) {
      return "hello " + name;
    }

    public boolean nullTxContext() {
      // Runs on the server, so it reports what the server's transaction interceptor recorded for
      // the incoming request.
      return solberel.iiop.tx.InterceptorImpl.isTxCtxtNull();
    }
  }

  /** The key store and trust store a README setup step makes, made here in a copy of lib/. */
  public static void keytool(String... args) throws Exception {
    // The command is the keytool of the running JDK followed by the given arguments. inheritIO
    // shows keytool's output, and an exit code other than 0 fails the test.
    String[] cmd = new String[args.length + 1];
    cmd[0] = System.getProperty("java.home") + "/bin/keytool";
    System.arraycopy(args, 0, cmd, 1, args.length);
    assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
  }

  /**
   * Makes an RSA key pair under alias "server" for CN=localhost, valid for 2 days, and exports its
   * certificate. It then imports that certificate into a trust store, so the trust store holds the
   * server's own certificate. Both stores use the password changeit.
   */
  public static void stores(File lib) throws Exception {
    lib.mkdirs();
    keytool("-genkeypair", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=localhost", "-validity", "2",
        "-keystore", lib + "/keyStore", "-storepass", "changeit", "-keypass", "changeit");
    keytool("-exportcert", "-alias", "server", "-keystore", lib + "/keyStore", "-storepass", "changeit",
        "-file", lib + "/server.cer");
    keytool("-importcert", "-noprompt", "-alias", "server", "-file", lib + "/server.cer",
        "-keystore", lib + "/trustStore", "-storepass", "changeit");
  }

  @BeforeAll
  static void start() throws Exception {
    stores(new File(home, "lib"));
    System.setProperty("jrun.home", home.getPath());
    // A policy path that starts with "=" makes that file the only policy in force, not an addition
    // to the default policy.
    System.setProperty("java.security.policy", "=" + new File("home/lib/server.policy").getAbsolutePath());
    System.setProperty("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
    ServerSocket s = new ServerSocket(0);
    port = s.getLocalPort();
    s.close();
    // All the system properties above are set before this call starts the ORB.
    ORBManager.start(port);
  }

  @AfterAll
  static void stop() {
    // client stays null if the name service test never ran.
    if (client != null)
      client.destroy();
    ORBManager.destroy();
    // Removes any security manager installed during the run, so tests that follow run without it.
    System.setSecurityManager(null);
  }

  @Test
  void secondORBFindsABoundObjectThroughTheNameService() throws Exception {
    Properties p = new Properties();
    p.setProperty("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
    // An ORBInitializerClass property with an empty value registers NullTxContext as an
    // initializer, and its post_init adds the client interceptor.
    p.setProperty("org.omg.PortableInterceptor.ORBInitializerClass." + NullTxContext.class.getName(), "");
    client = ORB.init(new String[0], p);
    NamingContextExt root = NamingContextExtHelper.narrow(
        client.string_to_object("corbaloc:iiop:1.2@127.0.0.1:" + port + "/NameService"));

    org.omg.CORBA.Object ref = (org.omg.CORBA.Object) ORBManager.createIIOPEJBReference("hello", new HelloImpl());
    org.omg.CORBA.Object names = ORBManager.getORB().resolve_initial_references("NameService");
    // The reference is bound through the server ORB's own name service. rebind replaces any
    // binding already under "hello".
    NamingContextExtHelper.narrow(names).rebind(root.to_name("hello"), ref);

    // Resolved through the client ORB, so both the lookup and the call below cross IIOP.
    org.omg.CORBA.Object found = root.resolve_str("hello");
    assertEquals("hello ann", ((Hello) PortableRemoteObject.narrow(found, Hello.class)).hello("ann"));
    // the OTS components of the EJB POA's references, the CSIv2 one of the naming context's
    assertTrue(components(found).iteratorById(31).hasNext() && components(found).iteratorById(32).hasNext());
    assertTrue(components(names).iteratorById(33).hasNext());

    // a transaction context without coordinator is one the server cannot join (OTSTransactionInterceptor)
    Hello hello = (Hello) PortableRemoteObject.narrow(found, Hello.class);
    // With nothing sent the server reports false. Setting send makes the interceptor add a context
    // to the next request, and the flag is cleared again afterwards.
    assertFalse(hello.nullTxContext());
    NullTxContext.send = true;
    assertTrue(hello.nullTxContext());
    NullTxContext.send = false;
  }

  /** The client's interceptor: sends a transaction context with a nil coordinator when asked. */
  public static class NullTxContext extends org.omg.CORBA.LocalObject
      implements org.omg.PortableInterceptor.ORBInitializer, org.omg.PortableInterceptor.ClientRequestInterceptor {
    /**
     * volatile because the test thread writes it while ORB threads read it in send_request.
     */
    static volatile boolean send;
    /**
     * Static because post_init registers a separate NullTxContext instance as the interceptor, and
     * that instance needs the codec made here.
     */
    static org.omg.IOP.Codec codec;

    public void pre_init(org.omg.PortableInterceptor.ORBInitInfo info) {
    }

    public void post_init(org.omg.PortableInterceptor.ORBInitInfo info) {
      try {
        // A CDR encapsulation codec for GIOP 1.2, used to encode the transaction context.
        codec = info.codec_factory().create_codec(new org.omg.IOP.Encoding(org.omg.IOP.ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));
        info.add_client_request_interceptor(new NullTxContext());
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void send_request(org.omg.PortableInterceptor.ClientRequestInfo ri) {
      if (!send)
        return;
      // The context has timeout 0, a TransIdentity with null coordinator and terminator, an otid
      // with empty tid, no parents, and an empty Any for implementation-specific data.
      org.omg.CORBA.Any any = ORB.init().create_any();
      org.omg.CosTransactions.PropagationContextHelper.insert(any, new org.omg.CosTransactions.PropagationContext(0,
          new org.omg.CosTransactions.TransIdentity(null, null, new org.omg.CosTransactions.otid_t(0, 0, new byte[0])),
          new org.omg.CosTransactions.TransIdentity[0], ORB.init().create_any()));
      try {
        // Added under the TransactionService context id. The true argument replaces any context
        // already there under that id.
        ri.add_request_service_context(new org.omg.IOP.ServiceContext(org.omg.IOP.TransactionService.value, codec.encode_value(any)), true);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void send_poll(org.omg.PortableInterceptor.ClientRequestInfo ri) {
    }

    public void receive_reply(org.omg.PortableInterceptor.ClientRequestInfo ri) {
    }

    public void receive_exception(org.omg.PortableInterceptor.ClientRequestInfo ri) {
    }

    public void receive_other(org.omg.PortableInterceptor.ClientRequestInfo ri) {
    }

    public String name() {
      // An empty name makes the interceptor anonymous, and several anonymous interceptors may be
      // registered.
      return "";
    }

    public void destroy() {
    }
  }

  /**
   * Reads the profile template of the object's IOR through the client ORB, so client must already
   * be initialised.
   */
  public static com.sun.corba.ee.spi.ior.TaggedProfileTemplate components(org.omg.CORBA.Object o) {
    return ((com.sun.corba.ee.spi.orb.ORB) client).getIOR(o, false).getProfile().getTaggedProfileTemplate();
  }

  @Test
  void clientOfTheSocketFactoryCallsTheNameServiceOverSSL() throws Exception {
    Properties p = new Properties();
    p.setProperty("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
    // The legacy socket factory property makes this ORB open its connections through
    // IIOPSSLSocketFactory.
    p.setProperty("com.sun.corba.ee.legacy.connection.ORBSocketFactoryClass", IIOPSSLSocketFactory.class.getName());
    ORB sslClient = ORB.init(new String[0], p);
    try {
      ORB server = ORBManager.getORB();
      // The server's name service reference is turned into a string and back, so the SSL client
      // holds exactly the IOR the server publishes.
      org.omg.CORBA.Object names = sslClient.string_to_object(
          server.object_to_string(server.resolve_initial_references("NameService")));
      // the CSIv2 component of the naming context sends the client to the SSL listener
      com.sun.corba.ee.connection.EndPointInfo endPoint = new IIOPSSLSocketFactory().getEndPointInfo(sslClient,
          new com.sun.corba.ee.internal.core.IOR(((com.sun.corba.ee.spi.orb.ORB) sslClient).getIOR(names, false)), null);
      assertEquals("SSL", endPoint.getType());
      assertEquals(((POAEJBORB) server).getServerPort("SSL"), endPoint.getPort());
      NamingContextExt root = NamingContextExtHelper.narrow(names);
      // A real call over the chosen connection: NotFound for an unbound name shows the request
      // reached the name service.
      assertThrows(org.omg.CosNaming.NamingContextPackage.NotFound.class, () -> root.resolve_str("none"));
    } finally {
      sslClient.destroy();
    }
  }
}
