/*
 * Boots a JRunServer in a temporary root with naming, security, transactions, a licence service
 * whose answer the test chooses, the EJB factory and the deployer, with a jar of session bean
 * descriptors in its deploy folder. One test shows an unlicensed server still starts but binds
 * none of the beans; the other calls create on EJBContainerFactory for the jar already deployed at
 * start and expects it refused. start is also used by SessionBeansTest to boot its shared server.
 */
package jrun.ejb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanException;
import javax.management.MBeanServerFactory;
import javax.naming.NameNotFoundException;

import jrun.deployment.DeploymentException;
import jrun.deployment.JRunServiceDeployer;
import jrun.naming.JndiSecurityHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solberel.kernel.JRun;
import solberel.kernel.TestLicense;
import solberel.kernel.JRunServer;
import solberel.util.CompositeClassLoader;

/** An EJB jar in the deployer's folder, deployed through EJBContainerFactory behind the licence check. */
class EJBDeploymentTest {

  @TempDir
  File root;

  /**
   * Copies a resource found next to this class into a new zip entry; the loop ends when read
   * returns -1 at end of stream.
   */
  static void copy(ZipOutputStream out, String entry, String resource) throws Exception {
    out.putNextEntry(new ZipEntry(entry));
    InputStream in = EJBDeploymentTest.class.getResourceAsStream(resource);
    byte[] b = new byte[4096];
    for (int n; (n = in.read(b)) > 0;)
      out.write(b, 0, n);
    in.close();
  }

  /**
   * Starts a server in root with naming, security, transactions, the licence answer, the EJB
   * factory and the deployer, which deploys a jar of the SessionBeansTest beans.
   */
  static JRunServer start(File root, boolean licensed) throws Exception {
    File serverInf = new File(root, "SERVER-INF");
    serverInf.mkdirs();
    // A relative path, resolved against the working directory, so the test must run where
    // home/servers/default exists.
    Files.copy(Paths.get("home/servers/default/SERVER-INF/jrun-users.xml"), new File(serverInf, "jrun-users.xml").toPath());
    // Port 0 makes the system pick a free loopback port; its number goes into jndi.properties and
    // the socket is closed so naming can bind it.
    ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    Files.write(new File(serverInf, "jndi.properties").toPath(), ("java.naming.provider.url=127.0.0.1:" + free.getLocalPort()).getBytes());
    free.close();
    File deploy = new File(root, "deploy");
    deploy.mkdirs();
    // The jar holds only the two descriptors; the bean classes and interfaces are the nested types
    // of SessionBeansTest on the test class path.
    ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(new File(deploy, "beans.jar")));
    copy(jar, "META-INF/ejb-jar.xml", "session-ejb-jar.xml");
    copy(jar, "META-INF/jrun-ejb-jar.xml", "session-jrun-ejb-jar.xml");
    jar.close();

    // The context class loader is replaced by a CompositeClassLoader wrapping the test's own
    // loader before any service is created.
    Thread.currentThread().setContextClassLoader(new CompositeClassLoader(EJBDeploymentTest.class.getClassLoader()));
    JRun.server = MBeanServerFactory.newMBeanServer();
    JRunServer kernel = new JRunServer(root.getPath());
    kernel.register(kernel, JRun.server.getDefaultDomain(), kernel.getName());
    // Pairs of service name and class name, read two at a time by the loop below; the deployer
    // comes last, after the factory it hands the jar to.
    String[] services = {"NamingService", "jrun.naming.NamingService", "JRunSecurityManager",
        "jrun.security.JRunSecurityManager", "JRunTransactionService", "jrun.transaction.JRunTransactionService",
        "EJBContainerFactory", "jrun.ejb.EJBContainerFactory", "JRunServiceDeployer", "jrun.deployment.JRunServiceDeployer"};
    // The licence service is added before every other service; licensed decides its answer.
    TestLicense license = new TestLicense(licensed);
    license.setName("LicenseService");
    kernel.addService(license);
    for (int i = 0; i < services.length; i += 2) {
      solberel.kernel.Service s = (solberel.kernel.Service) Class.forName(services[i + 1]).newInstance();
      s.setName(services[i]);
      kernel.addService(s);
    }
    kernel.init();
    kernel.start();
    return kernel;
  }

  @Test
  void licenceRefusesTheJarAndTheServerGoesOn() throws Exception {
    JRunServer kernel = start(root, false);
    try {
      // The server still reaches status 3 although the licence refuses the jar.
      assertEquals(3, kernel.getStatus());
      // Nothing is bound under local/Calc when the jar was refused.
      assertThrows(NameNotFoundException.class, () -> JndiSecurityHelper.getInitialContext(null).lookup("local/Calc"));
    } finally {
      kernel.stop();
      kernel.destroy();
    }
  }

  @Test
  void aJarDeployedTwiceUnderOneNameFails() throws Exception {
    JRunServer kernel = start(root, true);
    try {
      URL jar = new File(root, "deploy/beans.jar").toURI().toURL();
      // start already deployed beans.jar under this name; creating it again must fail, and
      // invokeMethod wraps the factory's exception in an MBeanException.
      MBeanException e = assertThrows(MBeanException.class, () -> kernel.invokeMethod(kernel.findObjectInstance("EJBContainerFactory").getObjectName(),
          "create", new Object[] {jar, jar.toString(), "beans.jar"}, new String[] {URL.class.getName(), String.class.getName(), String.class.getName()}));
      assertTrue(e.getTargetException() instanceof DeploymentException, String.valueOf(e.getTargetException()));
    } finally {
      kernel.stop();
      kernel.destroy();
    }
  }
}
