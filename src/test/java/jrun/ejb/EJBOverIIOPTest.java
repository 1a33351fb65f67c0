package jrun.ejb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.rmi.PortableRemoteObject;

import solberel.iiop.ORBManagerTest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import solberel.kernel.JRun;
import solberel.kernel.JRunServer;

/**
 * The session beans of SessionBeansTest deployed in a copy of the sample server with its ORB and
 * the EJB factory's IIOP on, behind the test's licence answer, called from a second ORB.
 */
class EJBOverIIOPTest {
  @TempDir
  static File home;
  static JRunServer kernel;
  static int port;

  static int freePort() throws Exception {
    ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    int p = free.getLocalPort();
    free.close();
    return p;
  }

  @BeforeAll
  static void deploy() throws Exception {
    try (Stream<Path> files = Files.walk(Paths.get("home"))) {
      for (Path p : (Iterable<Path>) files::iterator) {
        Path to = home.toPath().resolve(Paths.get("home").relativize(p));
        if (Files.isDirectory(p))
          Files.createDirectories(to);
        else if (!p.toString().contains("SERVER-INF" + File.separator + "jms"))
          Files.copy(p, to);
      }
    }
    ORBManagerTest.stores(new File(home, "lib"));
    Path serverInf = home.toPath().resolve("servers/default/SERVER-INF");
    Files.write(serverInf.resolve("jndi.properties"), ("java.naming.provider.url=127.0.0.1:" + freePort()).getBytes());
    port = freePort();
    MessageDrivenBeansTest.replace(serverInf.resolve("jrun.xml"), "<attribute name=\"Port\">0</attribute>",
        "<attribute name=\"Port\">" + port + "</attribute>");
    MessageDrivenBeansTest.replace(serverInf.resolve("jrun.xml"), "solberel.license.LicenseService",
        MessageDrivenBeansTest.License.class.getName());
    String sample = new String(Files.readAllBytes(serverInf.resolve("jrun.xml")), "UTF-8");
    MessageDrivenBeansTest.replace(serverInf.resolve("jrun.xml"), "<service class=\"jrun.deployment.JRunServiceDeployer\"",
        (sample.contains("jrun.ejb.EJBContainerFactory") ? "" : "<service class=\"jrun.ejb.EJBContainerFactory\" name=\"EJBContainerFactory\"/>")
        + "<service class=\"jrun.deployment.JRunServiceDeployer\"");
    MessageDrivenBeansTest.replace(serverInf.resolve("jrun.xml"), "name=\"EJBContainerFactory\"/>",
        "name=\"EJBContainerFactory\"><attribute name=\"IIOP\">true</attribute></service>");
    Files.createDirectories(serverInf.resolveSibling("deploy"));
    ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(serverInf.resolveSibling("deploy/session.jar").toFile()));
    for (String xml : new String[] {"ejb-jar.xml", "jrun-ejb-jar.xml"}) {
      jar.putNextEntry(new ZipEntry("META-INF/" + xml));
      jar.write(Files.readAllBytes(Paths.get(SessionBeansTest.class.getResource("session-" + xml).toURI())));
    }
    jar.close();
    System.setProperty("jrun.home", home.getPath());
    System.setProperty("java.security.policy", "=" + new File("home/lib/server.policy").getAbsolutePath());
    System.setProperty("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
    kernel = JRun.start("default");
  }

  @AfterAll
  static void stop() {
    if (ORBManagerTest.client != null)
      ORBManagerTest.client.destroy();
    ORBManagerTest.client = null;
    JRun.shutdown(kernel);
    System.setSecurityManager(null);
  }

  @Test
  void secondORBCreatesAndCallsASessionBeanThroughTheNameService() throws Exception {
    Properties p = new Properties();
    p.setProperty("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
    ORBManagerTest.client = ORB.init(new String[0], p);
    NamingContextExt root = NamingContextExtHelper.narrow(
        ORBManagerTest.client.string_to_object("corbaloc:iiop:1.2@127.0.0.1:" + port + "/NameService"));
    org.omg.CORBA.Object found = root.resolve_str("Calc");
    SessionBeansTest.CalcRemoteHome home =
        (SessionBeansTest.CalcRemoteHome) PortableRemoteObject.narrow(found, SessionBeansTest.CalcRemoteHome.class);
    SessionBeansTest.CalcRemote calc = home.create();
    assertEquals(5, calc.add(2, 3));
    // the OTS components of the EJB POA's references
    assertTrue(ORBManagerTest.components(found).iteratorById(31).hasNext()
        && ORBManagerTest.components((org.omg.CORBA.Object) calc).iteratorById(32).hasNext());
  }
}
