/*
 * Tests that a started deployer hands the modules in its deploy folder (jars and plain
 * directories) to a registered factory, that the services the factory returns are started with the
 * deployer and stopped with it, and that one refused module does not stop the rest. The factory
 * defined here keeps every service it makes in a static list, which the test reads afterwards to
 * check their number, order and names.
 */
package jrun.deployment;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServerFactory;

import jrun.j2ee.J2EEModuleFactory;
import jrun.j2ee.J2EEModuleFactoryMBean;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solberel.kernel.JRun;
import solberel.kernel.JRunServer;
import solberel.kernel.ServiceAdapter;

/** The deployer hands the modules of its folder to the factory they belong to. */
class JRunServiceDeployerTest {

  /**
   * Declares create(URL, String, String) on the factory's management interface, the same signature
   * EJBDeploymentTest invokes on EJBContainerFactory.
   */
  public interface ModuleFactoryMBean extends J2EEModuleFactoryMBean {
    Collection create(URL module, String origin, String name) throws DeploymentException;
  }

  /** Makes one service per module; refuses a module called bad.jar. */
  public static class ModuleFactory extends J2EEModuleFactory implements ModuleFactoryMBean {
    /**
     * Static and never cleared, so it holds services from every create call in this VM; the test
     * expects it to start empty.
     */
    static List created = new ArrayList();

    public ModuleFactory() {
      addMandatoryFingerPrint("META-INF/module.xml");
    }

    public Collection create(URL module, String origin, String name) throws DeploymentException {
      // Matched by suffix on the origin string, so any origin ending in bad.jar is refused.
      if (origin.endsWith("bad.jar"))
        throw new DeploymentException("refused " + origin);
      ServiceAdapter service = new ServiceAdapter();
      service.setName(name);
      // Added before returning, so the list order is the order of the create calls.
      created.add(service);
      return java.util.Collections.singleton(service);
    }
  }

  /**
   * Writes a zip with a single entry holding the text "<module/>"; the factory here only needs the
   * entry name to be present.
   */
  static void jar(File file, String entry) throws Exception {
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
    out.putNextEntry(new ZipEntry(entry));
    out.write("<module/>".getBytes());
    out.close();
  }

  @TempDir
  File root;

  @Test
  void deploysWhatAFactoryAcceptsAndGoesOnAfterAFailure() throws Exception {
    File deploy = new File(root, "deploy");
    deploy.mkdirs();
    jar(new File(deploy, "a.jar"), "META-INF/module.xml");
    jar(new File(deploy, "bad.jar"), "META-INF/module.xml");
    jar(new File(deploy, "c.jar"), "META-INF/other.xml");
    jar(new File(deploy, "d.jar"), "META-INF/module.xml");
    for (String folder : new String[] {"e", "f"}) {
      new File(deploy, folder + "/META-INF").mkdirs();
      new File(deploy, folder + "/META-INF/module.xml").createNewFile();
    }
    // A fresh MBean server is put in the static JRun.server before the kernel registers itself in
    // its default domain.
    JRun.server = MBeanServerFactory.newMBeanServer();
    JRunServer kernel = new JRunServer(root.getPath());
    kernel.register(kernel, JRun.server.getDefaultDomain(), kernel.getName());
    ModuleFactory factory = new ModuleFactory();
    kernel.register(factory, JRun.server.getDefaultDomain(), "ModuleFactory");
    JRunServiceDeployer deployer = new JRunServiceDeployer();
    // EJBContainerFactory is listed but never registered in this server; the four services
    // expected below show the deployer still reaches ModuleFactory.
    deployer.setFactories("EJBContainerFactory, ModuleFactory");
    kernel.register(deployer, JRun.server.getDefaultDomain(), "JRunServiceDeployer");

    deployer.start();
    // Six modules, four services: bad.jar throws and c.jar lacks the fingerprint, leaving a.jar,
    // d.jar, e and f, in that order.
    assertEquals(4, ModuleFactory.created.size());
    ServiceAdapter a = (ServiceAdapter) ModuleFactory.created.get(0);
    ServiceAdapter d = (ServiceAdapter) ModuleFactory.created.get(1);
    assertEquals("a.jar d.jar e f", a.getName() + " " + d.getName() + " " + ((ServiceAdapter) ModuleFactory.created.get(2)).getName()
        + " " + ((ServiceAdapter) ModuleFactory.created.get(3)).getName());
    // 3 is the status the test expects of a started service, and 0 after the deployer's stop.
    assertEquals(3, a.getStatus());
    assertEquals(3, d.getStatus());
    deployer.stop();
    assertEquals(0, a.getStatus());
    assertEquals(0, d.getStatus());
  }
}
