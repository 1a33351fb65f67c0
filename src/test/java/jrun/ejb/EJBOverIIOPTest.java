package jrun.ejb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.rmi.PortableRemoteObject;

import solberel.iiop.ORBManagerTest;
import jrun.ea.EnterpriseApplicationFactoryTest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import solberel.kernel.JRun;
import solberel.kernel.TestLicense;
import solberel.kernel.JRunServer;
import solberel.kernel.SampleHome;
import static solberel.kernel.SampleHome.replace;

/**
 * A session bean of SessionBeansTest deployed in an RI application with IOR security settings, in a
 * copy of the sample server with its ORB (key store of another password than changeit) and the EJB
 * factory's IIOP on, behind the test's licence answer, called from a second ORB.
 */
class EJBOverIIOPTest {
  /**
   * Static, because one server, started before all tests, lives in this folder.
   */
  @TempDir
  static File home;
  static JRunServer kernel;
  static int port;

  @BeforeAll
  static void deploy() throws Exception {
    SampleHome.copy(home);
    // The loop below changes the password of the stores made here from changeit to secret1.
    ORBManagerTest.stores(new File(home, "lib"));
    // stores of a password of the server's own, given with the JSSE setting
    for (String store : new String[] {"keyStore", "trustStore"})
      ORBManagerTest.keytool("-storepasswd", "-new", "secret1", "-keystore", home + "/lib/" + store, "-storepass", "changeit");
    // Cleared after the tests, so later classes in this VM do not inherit it.
    System.setProperty("javax.net.ssl.keyStorePassword", "secret1");
    Path serverInf = home.toPath().resolve("servers/default/SERVER-INF");
    // A fixed port replaces the sample's 0 so that the client's corbaloc address can name it.
    port = SampleHome.freePort();
    replace(serverInf.resolve("jrun.xml"), "<attribute name=\"Port\">0</attribute>",
        "<attribute name=\"Port\">" + port + "</attribute>");
    replace(serverInf.resolve("jrun.xml"), "solberel.license.LicenseService",
        TestLicense.class.getName());
    // The match must be the sample's exact self-closing element, which becomes an element holding
    // IIOP true.
    replace(serverInf.resolve("jrun.xml"), "name=\"RI EJB Container Factory\"/>",
        "name=\"RI EJB Container Factory\"><attribute name=\"IIOP\">true</attribute></service>");
    // Puts the RI factory at the head of the deployer's list.
    replace(serverInf.resolve("jrun.xml"), "<attribute name=\"Factories\">",
        "<attribute name=\"Factories\">RI Enterprise Application Factory, ");
    Files.createDirectories(serverInf.resolveSibling("deploy"));
    // Only Calc gets IOR security settings; the other beans get plain entries below.
    String ior = "<ior-security-config><transport-config><integrity>supported</integrity><confidentiality>supported</confidentiality>"
        + "<establish-trust-in-target>supported</establish-trust-in-target><establish-trust-in-client>none</establish-trust-in-client>"
        + "</transport-config><as-context><auth-method>none</auth-method><realm>default</realm><required>false</required></as-context>"
        + "<sas-context><caller-propagation>none</caller-propagation></sas-context></ior-security-config>";
    String beans = "";
    for (String bean : new String[] {"Counter", "Teller", "Runner"})
      beans += "<ejb><ejb-name>" + bean + "</ejb-name><jndi-name>ri/" + bean + "</jndi-name></ejb>";
    // The ear holds application.xml, the RI descriptor and a nested beans.jar that carries
    // SessionBeansTest's ejb-jar.xml.
    Files.write(serverInf.resolveSibling("deploy/beans.ear"), EnterpriseApplicationFactoryTest.zip(
        "META-INF/application.xml", "<application><module><ejb>beans.jar</ejb></module></application>",
        "META-INF/sun-j2ee-ri.xml", "<j2ee-ri-specific-information><enterprise-beans><module-name>beans.jar</module-name>"
        + "<ejb><ejb-name>Calc</ejb-name><jndi-name>ri/Calc</jndi-name>" + ior + "</ejb>" + beans + "</enterprise-beans></j2ee-ri-specific-information>",
        "beans.jar", EnterpriseApplicationFactoryTest.zip("META-INF/ejb-jar.xml",
            Files.readAllBytes(Paths.get(SessionBeansTest.class.getResource("session-ejb-jar.xml").toURI())))));
    System.setProperty("jrun.home", home.getPath());
    // The leading "=" makes this file the only policy, as a double equals sign does on the command
    // line.
    System.setProperty("java.security.policy", "=" + new File("home/lib/server.policy").getAbsolutePath());
    // Makes the server's references carry the loopback address the client dials.
    System.setProperty("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
    kernel = JRun.start("default");
  }

  @AfterAll
  static void stop() {
    // The static client is shared with ORBManagerTest and exists only if the test got far enough,
    // so it is checked and then cleared.
    if (ORBManagerTest.client != null)
      ORBManagerTest.client.destroy();
    ORBManagerTest.client = null;
    JRun.shutdown(kernel);
    // Leaves the VM without a security manager for the tests that follow.
    System.setSecurityManager(null);
    System.clearProperty("javax.net.ssl.keyStorePassword");
  }

  @Test
  void secondORBCreatesAndCallsASessionBeanThroughTheNameService() throws Exception {
    Properties p = new Properties();
    // The client ORB class is named explicitly instead of relying on the JDK default.
    p.setProperty("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
    ORBManagerTest.client = ORB.init(new String[0], p);
    // A GIOP 1.2 corbaloc address for the name service at the port written into jrun.xml.
    NamingContextExt root = NamingContextExtHelper.narrow(
        ORBManagerTest.client.string_to_object("corbaloc:iiop:1.2@127.0.0.1:" + port + "/NameService"));
    org.omg.CORBA.Object found = root.resolve_str("ri/Calc");
    SessionBeansTest.CalcRemoteHome home =
        (SessionBeansTest.CalcRemoteHome) PortableRemoteObject.narrow(found, SessionBeansTest.CalcRemoteHome.class);
    SessionBeansTest.CalcRemote calc = home.create();
    assertEquals(5, calc.add(2, 3));
    // the OTS and CSIv2 components of the EJB POA's references
    assertTrue(ORBManagerTest.components(found).iteratorById(31).hasNext()
        && ORBManagerTest.components((org.omg.CORBA.Object) calc).iteratorById(33).hasNext());
    // undeploying takes the home out of the name service
    kernel.invokeMethod(kernel.findObjectInstance("JRunServiceDeployer").getObjectName(), "stop", null, null);
    assertThrows(org.omg.CosNaming.NamingContextPackage.NotFound.class, () -> root.resolve_str("ri/Calc"));
  }
}
