package jrun.ea;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBLocalHome;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import jrun.appclient.ApplicationContainer;
import jrun.deployment.JRunServiceDeployer;
import jrun.j2ee.metadata.ResourceRefMetaData;
import jrun.naming.JndiSecurityHelper;

import jrun.deployment.DeploymentException;
import jrun.servlet.WebApplicationService;
import jrun.servlet.metadata.jrunweb.CookieConfigMetaData;
import jrun.servlet.metadata.jrunweb.JRunWebAppMetaData;
import jrun.servlet.metadata.jrunweb.VirtualMappingMetaData;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solberel.kernel.JRun;
import solberel.kernel.JRunServer;
import solberel.kernel.Service;
import solberel.kernel.ServiceAdapter;
import solberel.license.LicenseServiceMBean;
import solberel.server.JNDIProperties;
import solberel.server.ServerManagement;
import solberel.util.FileUtils;

/** Enterprise applications and web modules deployed by the factories of the sample server. */
class EnterpriseApplicationFactoryTest {

  @TempDir
  static File dir;
  static JRunServer kernel;

  @BeforeAll
  static void start() throws Exception {
    File root = new File(dir, "home");
    FileUtils.copyDir(new File("home"), root);
    System.setProperty("jrun.home", root.getPath());
    new File(root, "lib/servers.xml").setLastModified(System.currentTimeMillis() + 2000);
    ServerManagement.refreshServersMetaData();
    ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    JNDIProperties.setOfflineJNDIProperty("default", "java.naming.provider.url", "127.0.0.1:" + free.getLocalPort());
    free.close();
    kernel = JRun.start("default");
  }

  @AfterAll
  static void stop() {
    JRun.shutdown(kernel);
  }

  static Collection create(String factory, Object[] params) throws Exception {
    String[] signature = new String[params.length];
    for (int i = 0; i < params.length; i++)
      signature[i] = i == 0 ? URL.class.getName() : String.class.getName();
    try {
      return (Collection) kernel.invokeMethod(kernel.findObjectInstance(factory, true).getObjectName(), "create", params, signature);
    } catch (MBeanException e) {
      throw e.getTargetException();
    }
  }

  static void write(String path, String text) throws Exception {
    File f = new File(dir, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
  }

  static final String WEB_XML = "<web-app><display-name>Shop</display-name>"
      + "<resource-ref><res-ref-name>jdbc/shop</res-ref-name></resource-ref></web-app>";

  @Test
  void webappPropertiesOfA3xWebModuleLandInItsJRunWebMetaData() throws Exception {
    write("old/WEB-INF/web.xml", WEB_XML);
    write("old/WEB-INF/webapp.properties", "session.cookie.name=OLDSESSION\nsession.cookie.maxage=600\n"
        + "session.persistence=false\nsession.swapinterval=30\nwebapp.path-mapping./images=/var/images\nsession.unknown=1\n");
    URL url = new File(dir, "old").toURI().toURL();
    WebApplicationService web = (WebApplicationService) create("JRun 3.X Web Application Factory",
        new Object[] {url, url.toString(), null}).iterator().next();

    JRunWebAppMetaData jrun = web.getWebAppMetaData().getJRunMetaData();
    CookieConfigMetaData cookie = jrun.getSessionConfigMetaData().getCookieConfig();
    assertEquals("OLDSESSION", cookie.getCookieName());
    assertEquals(Integer.valueOf(600), cookie.getCookieMaxAge());
    assertEquals(Boolean.FALSE, jrun.getSessionConfigMetaData().getPersistenceConfig().getActive());
    assertEquals(Long.valueOf(30), jrun.getSessionConfigMetaData().getPersistenceConfig().getSessionSwapInterval());
    VirtualMappingMetaData mapping = (VirtualMappingMetaData) jrun.getVirtualMappings().next();
    assertEquals("/images=/var/images", mapping.getResourcePath() + "=" + mapping.getSystemPath());
    assertEquals("/old", web.getContextPath());
  }

  @Test
  void anApplicationNamingAMissingModuleFailsAndTheServerGoesOn() throws Exception {
    write("bad/META-INF/application.xml", "<application><module><web><web-uri>shop.war</web-uri>"
        + "<context-root>shop</context-root></web></module><module><web><web-uri>gone.war</web-uri></web></module></application>");
    write("bad/shop.war/WEB-INF/web.xml", WEB_XML);
    URL url = new File(dir, "bad").toURI().toURL();
    DeploymentException e = assertThrows(DeploymentException.class,
        () -> create("EnterpriseApplicationFactory", new Object[] {url, url.toString(), null}));
    assertTrue(e.getMessage().contains("EnterpriseApplicationFactory.CouldNotDeployWeb: gone.war"), e.getMessage());
    // the module deployed before the missing one is taken out again; the same application deploys once mended
    write("bad/gone.war/WEB-INF/web.xml", WEB_XML);
    Collection webs = create("EnterpriseApplicationFactory", new Object[] {url, url.toString(), null});
    assertEquals("/shop", ((WebApplicationService) webs.iterator().next()).getContextPath());
    assertNotNull(kernel.findObjectInstance("bad#gone.war", true));
  }

  /** A zip of the entries given as name, content (a String or bytes). */
  static byte[] zip(Object... entries) throws Exception {
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(bytes);
    for (int i = 0; i < entries.length; i += 2) {
      out.putNextEntry(new java.util.zip.ZipEntry((String) entries[i]));
      out.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes("UTF-8") : (byte[]) entries[i + 1]);
    }
    out.close();
    return bytes.toByteArray();
  }

  /** The test's own licence answer. */
  public static class License extends ServiceAdapter implements LicenseServiceMBean {
    public Boolean isEJBEnabled() {
      return Boolean.TRUE;
    }
  }

  @Test
  void applicationWithAnEJBAndAWebModuleDeploysBehindTheLicenceCheck() throws Exception {
    // EJBContainerFactory is on the build's exclude list until the entity and message-driven containers compile
    Assumptions.assumeTrue(getClass().getClassLoader().getResource("jrun/ejb/EJBContainerFactory.class") != null);
    if (kernel.findObjectInstance("EJBContainerFactory", true) == null) {
      Service ejbFactory = (Service) Class.forName("jrun.ejb.EJBContainerFactory").newInstance();
      ejbFactory.setName("EJBContainerFactory");
      kernel.addService(ejbFactory);
    }
    ObjectName license = kernel.findObjectInstance("LicenseService").getObjectName();
    JRun.server.unregisterMBean(license);
    JRun.server.registerMBean(new StandardMBean(new License(), LicenseServiceMBean.class), license);
    byte[] ejbJar = Files.readAllBytes(new File("src/test/resources/jrun/ejb/session-ejb-jar.xml").toPath());
    File ear = new File(dir, "beans.ear");
    Files.write(ear.toPath(), zip("META-INF/application.xml", "<application><module><ejb>beans.jar</ejb></module>"
        + "<module><web><web-uri>shop.war</web-uri><context-root>shop</context-root></web></module></application>",
        "beans.jar", zip("META-INF/ejb-jar.xml", ejbJar), "shop.war", zip("WEB-INF/web.xml", WEB_XML)));
    JRunServiceDeployer deployer = null;
    for (Iterator i = kernel.getServices(); i.hasNext();) {
      Object service = i.next();
      if (service instanceof JRunServiceDeployer)
        deployer = (JRunServiceDeployer) service;
    }
    deployer.setFactories("EnterpriseApplicationFactory");
    assertTrue(deployer.deploy(ear.toURI().toURL(), ear.toURI().toURL().toString()));
    assertTrue(JndiSecurityHelper.getInitialContext(null).lookup("local/Calc") instanceof EJBLocalHome);
    assertNotNull(kernel.findObjectInstance("beans.ear#shop.war", true));
  }
}
