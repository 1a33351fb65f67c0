/*
 * Round-trips an application.xml through ApplicationMetaData: it reads the modules and security
 * roles, changes the web module's context root and the application's description, writes the
 * document back, and reads the file a second time. The checks cover the changed values and that
 * the DOCTYPE's public identifier survives the export.
 */
package jrun.ea.metadata;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationMetaDataTest {

  @Test
  void importChangeAndExportApplicationXml(@TempDir File dir) throws Exception {
    File file = new File(dir, "application.xml");
    // The DOCTYPE is written in so the exported text can be checked to still carry its public
    // identifier.
    Files.write(file.toPath(), ("<?xml version=\"1.0\"?>\n"
        + "<!DOCTYPE application PUBLIC \"-//Sun Microsystems, Inc.//DTD J2EE Application 1.3//EN\""
        + " \"http://java.sun.com/dtd/application_1_3.dtd\">\n"
        + "<application>\n  <display-name>Shop</display-name>\n"
        + "  <module>\n    <ejb>orders.jar</ejb>\n    <alt-dd>dd/orders.xml</alt-dd>\n  </module>\n"
        + "  <module>\n    <web>\n      <web-uri>shop.war</web-uri>\n      <context-root>/shop</context-root>\n    </web>\n  </module>\n"
        + "  <security-role>\n    <role-name>admin</role-name>\n  </security-role>\n</application>\n").getBytes("UTF-8"));

    ApplicationMetaData app = new ApplicationMetaData();
    app.importXML(file.toURI().toURL());
    // Modules come back in document order: the ejb module first, then the web module, and no
    // third.
    Iterator modules = app.getModules();
    ModuleMetaData ejb = (ModuleMetaData) modules.next();
    ModuleMetaData web = (ModuleMetaData) modules.next();
    assertFalse(modules.hasNext());
    assertEquals("orders.jar", ejb.getEJB());
    assertEquals("dd/orders.xml", ejb.getAltDD());
    assertEquals("shop.war", web.getWebMetaData().getWebURI());
    assertEquals("admin", ((SecurityRoleMetaData) app.getSecurityRoles().next()).getRoleName());

    web.getWebMetaData().setContextRoot("/store");
    app.setDescription("The shop");
    // No target is given; the reads below use the imported file, so the export writes over it.
    app.exportDocument();

    String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
    assertTrue(text.contains("<context-root>/store</context-root>"), text);
    assertTrue(text.contains("<description>The shop</description>"), text);
    assertTrue(text.contains("-//Sun Microsystems, Inc.//DTD J2EE Application 1.3//EN"), text);
    // A second, fresh import shows the written file parses back, beyond the raw text containing
    // the values.
    ApplicationMetaData again = new ApplicationMetaData();
    again.importXML(file.toURI().toURL());
    modules = again.getModules();
    assertEquals("orders.jar", ((ModuleMetaData) modules.next()).getEJB());
    assertEquals("/store", ((ModuleMetaData) modules.next()).getWebMetaData().getContextRoot());
  }
}
