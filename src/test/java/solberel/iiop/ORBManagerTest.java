package solberel.iiop;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.rmi.PortableRemoteObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

class ORBManagerTest {
  @TempDir
  static File home;
  static int port;
  static ORB client;

  public interface Hello extends Remote {
    String hello(String name) throws RemoteException;
  }

  public static class HelloImpl extends PortableRemoteObject implements Hello {
    public HelloImpl() throws RemoteException {
    }

    public String hello(String name) {
      return "hello " + name;
    }
  }

  /** The key store and trust store a README setup step makes, made here in a copy of lib/. */
  static void keytool(String... args) throws Exception {
    String[] cmd = new String[args.length + 1];
    cmd[0] = System.getProperty("java.home") + "/bin/keytool";
    System.arraycopy(args, 0, cmd, 1, args.length);
    assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
  }

  @BeforeAll
  static void start() throws Exception {
    File lib = new File(home, "lib");
    lib.mkdirs();
    keytool("-genkeypair", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=localhost", "-validity", "2",
        "-keystore", lib + "/keyStore", "-storepass", "changeit", "-keypass", "changeit");
    keytool("-exportcert", "-alias", "server", "-keystore", lib + "/keyStore", "-storepass", "changeit",
        "-file", lib + "/server.cer");
    keytool("-importcert", "-noprompt", "-alias", "server", "-file", lib + "/server.cer",
        "-keystore", lib + "/trustStore", "-storepass", "changeit");
    System.setProperty("jrun.home", home.getPath());
    System.setProperty("java.security.policy", "=" + new File("home/lib/server.policy").getAbsolutePath());
    System.setProperty("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
    ServerSocket s = new ServerSocket(0);
    port = s.getLocalPort();
    s.close();
    ORBManager.start(port);
  }

  @AfterAll
  static void stop() {
    if (client != null)
      client.destroy();
    ORBManager.destroy();
    System.setSecurityManager(null);
  }

  @Test
  void secondORBFindsABoundObjectThroughTheNameService() throws Exception {
    Properties p = new Properties();
    p.setProperty("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
    client = ORB.init(new String[0], p);
    NamingContextExt root = NamingContextExtHelper.narrow(
        client.string_to_object("corbaloc:iiop:1.2@127.0.0.1:" + port + "/NameService"));

    org.omg.CORBA.Object ref = (org.omg.CORBA.Object) ORBManager.createIIOPEJBReference("hello", new HelloImpl());
    org.omg.CORBA.Object names = ORBManager.getORB().resolve_initial_references("NameService");
    NamingContextExtHelper.narrow(names).rebind(root.to_name("hello"), ref);

    org.omg.CORBA.Object found = root.resolve_str("hello");
    assertEquals("hello ann", ((Hello) PortableRemoteObject.narrow(found, Hello.class)).hello("ann"));
    // the OTS components of the EJB POA's references, the CSIv2 one of the naming context's
    assertTrue(components(found).iteratorById(31).hasNext() && components(found).iteratorById(32).hasNext());
    assertTrue(components(names).iteratorById(33).hasNext());
  }

  static com.sun.corba.ee.spi.ior.TaggedProfileTemplate components(org.omg.CORBA.Object o) {
    return ((com.sun.corba.ee.spi.orb.ORB) client).getIOR(o, false).getProfile().getTaggedProfileTemplate();
  }

  @Test
  void sslListenerServesWithTheGeneratedStores() throws Exception {
    int sslPort = ((POAEJBORB) ORBManager.getORB()).getServerPort("SSL");
    java.security.KeyStore trust = java.security.KeyStore.getInstance("PKCS12");
    trust.load(new java.io.FileInputStream(new File(home, "lib/trustStore")), "changeit".toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trust);
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(null, tmf.getTrustManagers(), null);
    SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", sslPort);
    s.startHandshake();
    assertEquals("CN=localhost", ((java.security.cert.X509Certificate) s.getSession().getPeerCertificates()[0])
        .getSubjectX500Principal().getName());
    s.close();
  }
}
