package jrun.ea;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Scanner;

import javax.management.MBeanException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import jrun.appclient.ApplicationContainer;
import jrun.j2ee.metadata.ResourceRefMetaData;
import jrun.naming.JndiSecurityHelper;

import jrun.deployment.DeploymentException;
import jrun.deployment.JRunServiceDeployer;
import jrun.ejb.EJBContainer;
import jrun.ejb.metadata.EntityMetaData;
import jrun.servlet.WebApplicationService;
import jrun.servlet.metadata.jrunweb.CookieConfigMetaData;
import jrun.servlet.metadata.jrunweb.JRunWebAppMetaData;
import jrun.servlet.metadata.jrunweb.VirtualMappingMetaData;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solberel.kernel.JRun;
import solberel.kernel.TestLicense;
import solberel.kernel.JRunServer;
import solberel.license.LicenseServiceMBean;
import solberel.server.JNDIProperties;
import solberel.server.ServerManagement;
import solberel.util.FileUtils;

/** Enterprise applications and web modules deployed by the factories of the sample server. */
public class EnterpriseApplicationFactoryTest {

  @TempDir
  static File dir;
  static JRunServer kernel;
  static String url;

  @BeforeAll
  static void start() throws Exception {
    // Works on a copy of the sample home, so the tests never write into the project's own folder.
    File root = new File(dir, "home");
    FileUtils.copyDir(new File("home"), root);
    System.setProperty("jrun.home", root.getPath());
    // Dated 2 s ahead so the refresh below sees servers.xml as changed and rereads it from the
    // copied home.
    new File(root, "lib/servers.xml").setLastModified(System.currentTimeMillis() + 2000);
    ServerManagement.refreshServersMetaData();
    // Port 0 picks a free port for JNDI. The socket is closed before the server starts and binds
    // it.
    ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    url = "127.0.0.1:" + free.getLocalPort();
    JNDIProperties.setOfflineJNDIProperty("default", "java.naming.provider.url", url);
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
      // Unwraps the MBean wrapper, so tests see the factory's own exception, such as a
      // DeploymentException.
      throw e.getTargetException();
    }
  }

  static void write(String path, String text) throws Exception {
    File f = new File(dir, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
  }

  /**
   * Declares jdbc/shop, so reference bindings for that name have something to attach to.
   */
  static final String WEB_XML = "<web-app><display-name>Shop</display-name>"
      + "<resource-ref><res-ref-name>jdbc/shop</res-ref-name></resource-ref></web-app>";

  @Test
  void webappPropertiesOfA3xWebModuleLandInItsJRunWebMetaData() throws Exception {
    write("old/WEB-INF/web.xml", WEB_XML);
    // session.unknown is not a recognised key; the module must deploy anyway.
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
    // The key after "webapp.path-mapping." is the resource path, and the property value is the
    // system path.
    assertEquals("/images=/var/images", mapping.getResourcePath() + "=" + mapping.getSystemPath());
    // With no context root given, the folder name becomes the context path.
    assertEquals("/old", web.getContextPath());

    // a 3.x application is one whose web module has a webapp.properties
    write("old3/META-INF/application.xml", "<application><module><web><web-uri>web</web-uri></web></module></application>");
    write("old3/web/WEB-INF/web.xml", WEB_XML);
    ObjectName factory = kernel.findObjectInstance("JRun 3.X Enterprise Application Factory", true).getObjectName();
    Object[] params = {new File(dir, "old3").toURI().toURL(), "META-INF/application.xml"};
    String[] signature = {URL.class.getName(), String.class.getName()};
    // Without a webapp.properties in its web module, the 3.x factory declines the application;
    // once the file exists it accepts.
    assertNull(kernel.invokeMethod(factory, "getResource", params, signature));
    write("old3/web/WEB-INF/webapp.properties", "session.cookie.name=OLDSESSION\n");
    assertNotNull(kernel.invokeMethod(factory, "getResource", params, signature));
  }

  @Test
  void anApplicationNamingAMissingModuleFailsAndTheServerGoesOn() throws Exception {
    write("bad/META-INF/application.xml", "<application><module><web><web-uri>shop.war</web-uri>"
        + "<context-root>shop</context-root></web></module><module><web><web-uri>gone.war</web-uri></web></module></application>");
    write("bad/shop.war/WEB-INF/web.xml", WEB_XML);
    URL url = new File(dir, "bad").toURI().toURL();
    DeploymentException e = assertThrows(DeploymentException.class,
        () -> create("EnterpriseApplicationFactory", new Object[] {url, url.toString(), null}));
    // The failing module is named after the message key.
    assertTrue(e.getMessage().contains("EnterpriseApplicationFactory.CouldNotDeployWeb: gone.war"), e.getMessage());
    // the module deployed before the missing one is taken out again; the same application deploys once mended
    write("bad/gone.war/WEB-INF/web.xml", WEB_XML);
    Collection webs = create("EnterpriseApplicationFactory", new Object[] {url, url.toString(), null});
    assertEquals("/shop", ((WebApplicationService) webs.iterator().next()).getContextPath());
    // A module's object name is the application name, then "#", then the module URI.
    assertNotNull(kernel.findObjectInstance("bad#gone.war", true));
  }

  /** A zip of the entries given as name, content (a String or bytes). */
  public static byte[] zip(Object... entries) throws Exception {
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(bytes);
    for (int i = 0; i < entries.length; i += 2) {
      out.putNextEntry(new java.util.zip.ZipEntry((String) entries[i]));
      out.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes("UTF-8") : (byte[]) entries[i + 1]);
    }
    out.close();
    return bytes.toByteArray();
  }

  @Test
  void riApplicationGivesItsWebModuleTheContextRootAndReferenceBindings() throws Exception {
    File ear = new File(dir, "shop.ear");
    Files.write(ear.toPath(), zip("META-INF/application.xml", "<application><module><web><web-uri>shop.war</web-uri>"
        + "<context-root>shop</context-root></web></module><module><java>client.jar</java></module></application>",
        "META-INF/sun-j2ee-ri.xml", "<j2ee-ri-specific-information><web><module-name>shop.war</module-name>"
        + "<context-root>store</context-root><ejb-ref><ejb-ref-name>ejb/Cart</ejb-ref-name><jndi-name>shop/Cart</jndi-name></ejb-ref>"
        // a resource-ref web.xml does not declare is logged and skipped
        + "<resource-ref><res-ref-name>jdbc/gone</res-ref-name><jndi-name>jdbc/GoneDB</jndi-name></resource-ref>"
        + "<resource-ref><res-ref-name>jdbc/shop</res-ref-name><jndi-name>jdbc/ShopDB</jndi-name>"
        + "<default-resource-principal><name>ann</name><password>pw</password></default-resource-principal></resource-ref>"
        + "</web><app-client><ejb-ref><ejb-ref-name>ejb/Cart</ejb-ref-name><jndi-name>shop/Cart</jndi-name></ejb-ref>"
        + "</app-client></j2ee-ri-specific-information>",
        // a web.xml may leave out its display-name
        "shop.war", zip("WEB-INF/web.xml", "<web-app><ejb-ref><ejb-ref-name>ejb/Cart</ejb-ref-name>"
        + "</ejb-ref><resource-ref><res-ref-name>jdbc/shop</res-ref-name></resource-ref></web-app>"),
        "client.jar", zip("META-INF/application-client.xml", "<application-client><ejb-ref><ejb-ref-name>ejb/Cart</ejb-ref-name>"
        + "</ejb-ref></application-client>")));
    URL url = ear.toURI().toURL();
    // Modules come back in application.xml order: the web module first, then the client.
    Iterator modules = create("RI Enterprise Application Factory", new Object[] {url, url.toString(), null}).iterator();
    WebApplicationService web = (WebApplicationService) modules.next();
    assertEquals("/store", web.getContextPath());
    assertEquals("shop/Cart", web.getWebAppMetaData().getEJBRefByName("ejb/Cart").getJNDIName());
    ResourceRefMetaData ref = web.getWebAppMetaData().getResourceRefByName("jdbc/shop");
    assertEquals("jdbc/ShopDB ann pw", ref.getJNDIName() + " " + ref.getUser() + " " + ref.getPassword());
    ApplicationContainer client = (ApplicationContainer) modules.next();
    assertEquals("shop/Cart", client.getApplicationClientMetaData().getEJBRefByName("ejb/Cart").getJNDIName());
  }

  /** Run in a second VM: calls Calc through the remote home found under the given name. */
  public static class Client {
    /**
     * args[0] is the provider URL and args[1] the JNDI name. It prints 3 + 4, which the test at
     * 660 expects as 7.
     */
    public static void main(String[] args) throws Exception {
      Hashtable env = new Hashtable();
      env.put(Context.INITIAL_CONTEXT_FACTORY, "jrun.naming.JRunContextFactory");
      env.put(Context.PROVIDER_URL, args[0]);
      Object home = new InitialContext(env).lookup(args[1]);
      Object calc = home.getClass().getMethod("create").invoke(home);
      System.out.println(calc.getClass().getMethod("add", int.class, int.class).invoke(calc, 3, 4));
    }
  }

  @Test
  void riApplicationWithAnEJBAndAWebModuleDeploysBehindTheLicenceCheck() throws Exception {
    // Replaces the LicenseService MBean under the same name with a TestLicense. Each test that
    // deploys beans does this itself, because test order is not fixed.
    ObjectName license = kernel.findObjectInstance("LicenseService").getObjectName();
    JRun.server.unregisterMBean(license);
    JRun.server.registerMBean(new StandardMBean(new TestLicense(), LicenseServiceMBean.class), license);
    byte[] ejbJar = Files.readAllBytes(new File("src/test/resources/jrun/ejb/session-ejb-jar.xml").toPath());
    String ri = "";
    for (String bean : new String[] {"Calc", "Counter", "Teller", "Runner"})
      ri += "<ejb><ejb-name>" + bean + "</ejb-name><jndi-name>ri/" + bean + "</jndi-name></ejb>";
    File ear = new File(dir, "beans.ear");
    Files.write(ear.toPath(), zip("META-INF/application.xml", "<application><module><ejb>beans.jar</ejb></module>"
        + "<module><web><web-uri>shop.war</web-uri></web></module></application>",
        "META-INF/sun-j2ee-ri.xml", "<j2ee-ri-specific-information><enterprise-beans><module-name>beans.jar</module-name>" + ri
        + "</enterprise-beans><web><module-name>shop.war</module-name><context-root>store</context-root>"
        + "<ejb-ref><ejb-ref-name>ejb/Cart</ejb-ref-name><jndi-name>ri/Calc</jndi-name></ejb-ref></web></j2ee-ri-specific-information>",
        "beans.jar", zip("META-INF/ejb-jar.xml", ejbJar), "shop.war", zip("WEB-INF/web.xml", "<web-app><display-name>Shop</display-name>"
        + "<ejb-ref><ejb-ref-name>ejb/Cart</ejb-ref-name></ejb-ref></web-app>")));
    JRunServiceDeployer deployer = null;
    // Takes the deployer the sample server runs; if there were several, the last one found would
    // be used.
    for (Iterator i = kernel.getServices(); i.hasNext();) {
      Object service = i.next();
      if (service instanceof JRunServiceDeployer)
        deployer = (JRunServiceDeployer) service;
    }
    // The RI factory is listed first, so it is tried before EnterpriseApplicationFactory.
    deployer.setFactories("RI Enterprise Application Factory, EnterpriseApplicationFactory");
    assertTrue(deployer.deploy(ear.toURI().toURL(), ear.toURI().toURL().toString()));

    // A second VM with the same class path reaches the beans only through the naming service at
    // url.
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
        System.getProperty("java.class.path"), Client.class.getName(), url, "ri/Calc").redirectErrorStream(true).start();
    // "\\A" makes the whole output one token. next() throws if the process printed nothing.
    String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next().trim();
    // The output is shown when the exit code is not 0.
    assertEquals(0, p.waitFor(), out);
    assertTrue(out.endsWith("7"), out);
    assertNotNull(kernel.findObjectInstance("beans.ear#shop.war", true));
  }

  @Test
  void the3xEJBFactoryAcceptsEJB11JarsAndOldJarsWithoutDoctype() throws Exception {
    ObjectName factory = kernel.findObjectInstance("JRun 3.X EJB Container Factory", true).getObjectName();
    String[] signature = {URL.class.getName(), String.class.getName()};
    // Pairs of doctype and expected acceptance. EJB 1.1 is accepted, 2.0 and no doctype are
    // refused, and "ejipt" is written without a doctype but with an ejipt.home env-entry, and is
    // accepted.
    String[] jars = {"<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD EnterpriseJavaBeans 1.1//EN\" \"ejb-jar_1_1.dtd\">", "true",
        "<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN\" \"ejb-jar_2_0.dtd\">", "false",
        "", "false", "ejipt", "true"};
    for (int i = 0; i < jars.length; i += 2) {
      // i steps by 2, so the files are old0, old2, old4 and old6.
      File jar = new File(dir, "old" + i + ".jar");
      String envEntry = jars[i].equals("ejipt") ? "<env-entry><env-entry-name>ejipt.home</env-entry-name></env-entry>" : "";
      Files.write(jar.toPath(), zip("META-INF/ejb-jar.xml", (envEntry.length() > 0 ? "" : jars[i]) + "<ejb-jar><enterprise-beans><session>"
          + "<ejb-name>Old</ejb-name>" + envEntry + "</session></enterprise-beans></ejb-jar>"));
      Object accepted = kernel.invokeMethod(factory, "getResource", new Object[] {jar.toURI().toURL(), "META-INF/ejb-jar.xml"}, signature);
      assertEquals(Boolean.valueOf(jars[i + 1]), Boolean.valueOf(accepted != null), jars[i]);
    }
  }

  @Test
  void theRI12ApplicationFactoryTakesAnApplicationWhoseEJBJarIsEJB11AndItsEntitiesAsCMP1x() throws Exception {
    ObjectName factory = kernel.findObjectInstance("RI J2EE 1.2 Enterprise Application Factory", true).getObjectName();
    String[] signature = {URL.class.getName(), String.class.getName()};
    String entity = "<entity><ejb-name>Account</ejb-name><local-home>jrun.ejb.EntityBeansTest$AccountHome</local-home>"
        + "<local>jrun.ejb.EntityBeansTest$Account</local><ejb-class>jrun.ejb.EntityBeansTest$AccountBean</ejb-class>"
        + "<persistence-type>Container</persistence-type><prim-key-class>java.lang.String</prim-key-class><reentrant>False</reentrant>"
        + "<cmp-field><field-name>id</field-name></cmp-field><cmp-field><field-name>owner</field-name></cmp-field>"
        + "<cmp-field><field-name>balance</field-name></cmp-field><primkey-field>id</primkey-field></entity>";
    for (String version : new String[] {"2.0", "1.1"}) {
      File ear = new File(dir, "app" + version + ".ear");
      Files.write(ear.toPath(), zip("META-INF/application.xml", "<application><module><ejb>old.jar</ejb></module></application>",
          "META-INF/sun-j2ee-ri.xml", "<j2ee-ri-specific-information><enterprise-beans><module-name>old.jar</module-name>"
          + "<ejb><ejb-name>Account</ejb-name><jndi-name>ri/Account</jndi-name></ejb></enterprise-beans></j2ee-ri-specific-information>",
          "old.jar", zip("META-INF/ejb-jar.xml", "<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans "
          + version + "//EN\" \"ejb-jar.dtd\"><ejb-jar><enterprise-beans>" + entity + "</enterprise-beans></ejb-jar>")));
      URL url = ear.toURI().toURL();
      Object accepted = kernel.invokeMethod(factory, "getResource", new Object[] {url, "META-INF/application.xml"}, signature);
      // Only the 1.1 application is accepted.
      assertEquals(version.equals("1.1"), accepted != null, version);
    }
    // Reuses the 1.1 archive written by the loop above.
    URL url = new File(dir, "app1.1.ear").toURI().toURL();
    ObjectName ejbFactory = kernel.findObjectInstance("RI J2EE 1.2 EJB Container Factory", true).getObjectName();
    JRun.server.setAttribute(ejbFactory, new javax.management.Attribute("PersistXML", Boolean.TRUE));
    EJBContainer container = (EJBContainer) create("RI J2EE 1.2 Enterprise Application Factory", new Object[] {url, url.toString(), null}).iterator().next();
    EntityMetaData account = (EntityMetaData) container.getEJBMetaData();
    assertTrue(account.isCMP11());
    assertEquals("ri/Account", account.getJNDIName());
    container.destroy();
    // both descriptors are written beside the application, each to its own file
    assertTrue(new String(Files.readAllBytes(new File(dir, "old.ejb.xml").toPath()), "UTF-8").contains("<ejb-jar>"));
    assertTrue(new File(dir, "old.ejb.jrun.xml").isFile());
  }

  @Test
  void eachBeanOfAnRIModuleCarriesOnlyItsOwnIORSecurityConfig() throws Exception {
    ObjectName license = kernel.findObjectInstance("LicenseService").getObjectName();
    JRun.server.unregisterMBean(license);
    JRun.server.registerMBean(new StandardMBean(new TestLicense(), LicenseServiceMBean.class), license);
    String ri = "";
    for (String bean : new String[] {"Calc", "Counter", "Teller", "Runner"})
      ri += "<ejb><ejb-name>" + bean + "</ejb-name><jndi-name>ior/" + bean + "</jndi-name><ior-security-config><transport-config/>"
          + "<as-context><realm>" + bean + "</realm></as-context><sas-context/></ior-security-config></ejb>";
    File ear = new File(dir, "ior.ear");
    Files.write(ear.toPath(), zip("META-INF/application.xml", "<application><module><ejb>beans.jar</ejb></module></application>",
        "META-INF/sun-j2ee-ri.xml", "<j2ee-ri-specific-information><enterprise-beans><module-name>beans.jar</module-name>" + ri
        + "</enterprise-beans></j2ee-ri-specific-information>", "beans.jar", zip("META-INF/ejb-jar.xml",
        Files.readAllBytes(new File("src/test/resources/jrun/ejb/session-ejb-jar.xml").toPath()))));
    URL url = ear.toURI().toURL();
    String realms = "";
    for (Object o : create("RI Enterprise Application Factory", new Object[] {url, url.toString(), null})) {
      EJBContainer container = (EJBContainer) o;
      realms += " " + container.getEJBMetaData().getEJBName() + ":";
      for (Object d : ((jrun.ejb.metadata.ClientInvokableMetaData) container.getEJBMetaData()).getEjbIORDescriptors())
        realms += ((solberel.ri.metadata.EjbIORConfigurationDescriptor) d).getRealmName();
      container.destroy();
    }
    // Each bean must list only its own realm, once, in the order of the containers create returns.
    assertEquals(" Calc:Calc Counter:Counter Teller:Teller Runner:Runner", realms);
  }
}
