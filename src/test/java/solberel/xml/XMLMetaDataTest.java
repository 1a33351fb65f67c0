/*
 * Checks that the XML metadata classes read elements into typed child objects and write edits back
 * to their files. Each test works in a JUnit temporary directory. It writes a source file, loads
 * it through importXML or a file constructor, changes the objects and exports them. It then checks
 * the result by reading the file's text or loading it again. The last test runs XMLScript's
 * command line on a file in place.
 */
package solberel.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import jrun.deployment.resource.DataSourceMetaData;
import jrun.deployment.resource.JRunResourcesMetaData;
import jrun.ea.metadata.ApplicationMetaData;
import jrun.j2ee.metadata.ServerJ2EEMetaData;
import jrun.security.metadata.RoleMetaData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solberel.server.metadata.ServerMetaData;
import solberel.server.metadata.ServersMetaData;

class XMLMetaDataTest {

  /**
   * Writes the XML as UTF-8, replacing any file of that name, and returns the file for loading.
   */
  private static File write(File dir, String name, String xml) throws Exception {
    File file = new File(dir, name);
    Files.write(file.toPath(), xml.getBytes("UTF-8"));
    return file;
  }

  /**
   * Decodes as UTF-8, matching write, so the text checks see exactly what was exported.
   */
  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), "UTF-8");
  }

  @Test
  void acronymsAndPackagePrefixesFindChildClasses(@TempDir File dir) throws Exception {
    // The unknown element has no child class, yet the import must still succeed; the other three
    // elements each carry their own kind of reference name.
    File file = write(dir, "refs.xml", "<j2ee><ejb-ref><ejb-ref-name>ejb/Orders</ejb-ref-name><jndi-name>Orders</jndi-name></ejb-ref>"
        + "<ejb-local-ref><ejb-ref-name>ejb/Cart</ejb-ref-name><jndi-name>Cart</jndi-name></ejb-local-ref>"
        + "<resource-env-ref><resource-env-ref-name>jms/q</resource-env-ref-name><mdb-destination>true</mdb-destination></resource-env-ref>"
        + "<unknown>x</unknown></j2ee>");
    ServerJ2EEMetaData md = new ServerJ2EEMetaData();
    md.importXML(file.toURI().toURL());
    assertEquals("Orders", md.getEJBRefByName("ejb/Orders").getJNDIName());
    assertEquals("Cart", md.getEJBLocalRefByName("ejb/Cart").getJNDIName());
    // The text true of mdb-destination comes back as a boolean.
    assertTrue(md.getResourceEnvRefByName("jms/q").getMdbDestination());
  }

  @Test
  void setParentAndRemoveEditTheRegistry(@TempDir File dir) throws Exception {
    // The comment inside servers checks that exporting keeps nodes other than elements.
    File file = write(dir, "servers.xml", "<servers>\n  <server>\n    <name>default</name>\n"
        + "    <directory>{jrun.home}/servers/default</directory>\n  </server>\n  <!-- kept -->\n</servers>\n");
    ServersMetaData servers = new ServersMetaData(file);
    // Built with the registry as its parent, the new server joins it without a separate add call.
    new ServerMetaData(servers, "s2", "/srv/s2");
    servers.getServer("default").remove();
    servers.exportDocument();

    assertNull(servers.getServer("default"));
    assertTrue(read(file).contains("<!-- kept -->"));
    // Loading the file afresh shows that both the removal and the new server were written to disk,
    // not only held in memory.
    ServersMetaData again = new ServersMetaData(file);
    assertNull(again.getServer("default"));
    assertEquals("/srv/s2", again.getServer("s2").getDirectory());
    again.getServer("s2").setDirectory("/srv/other");
    again.exportDocument();
    assertEquals("/srv/other", new ServersMetaData(file).getServer("s2").getDirectory());
  }

  @Test
  void neverImportedObjectsGetRootsNamedAfterTheirClass(@TempDir File dir) throws Exception {
    File file = new File(dir, "jrun-resources.xml");
    JRunResourcesMetaData resources = new JRunResourcesMetaData();
    DataSourceMetaData ds = new DataSourceMetaData();
    ds.setDbname("shop");
    ds.setJNDIName("jdbc/shop");
    ds.setDisablePooling(false);
    resources.addDataSource(ds);
    // Nothing was imported, so the file is set before export, and the root element is named after
    // the class: jrun-resources.
    resources.setMetaDataSource(file);
    resources.exportDocument();
    String text = read(file);
    assertTrue(text.contains("<jrun-resources>"), text);
    assertTrue(text.contains("<data-source>"), text);
    assertTrue(text.contains("<jndi-name>jdbc/shop</jndi-name>"), text);
    // disable-pooling was set to false, and it is expected to be left out of the file.
    assertFalse(text.contains("disable-pooling"), text);

    ApplicationMetaData app = new ApplicationMetaData();
    app.setPersistenceContext(new PersistenceContext(dir.toURI().toURL(), null, new File(dir, "shop.ear").toURI().toString(),
        "shop.ear", "META-INF/application.xml", ".app.xml"));
    app.setSystemID("http://java.sun.com/dtd/application_1_3.dtd");
    app.setDisplayName("Shop");
    app.getPersistenceContext().persist();
    // persist writes shop.app.xml beside shop.ear, with a DOCTYPE taken from the system id.
    text = read(new File(dir, "shop.app.xml"));
    assertTrue(text.contains("<!DOCTYPE application SYSTEM \"http://java.sun.com/dtd/application_1_3.dtd\">"), text);
    assertTrue(text.contains("<display-name>Shop</display-name>"), text);

    RoleMetaData role = new RoleMetaData("admin", new ArrayList(Arrays.asList("bob", "ann")));
    role.setMetaDataSource(new File(dir, "role.xml"));
    role.exportDocument();
    RoleMetaData read = new RoleMetaData();
    read.importXML(new File(dir, "role.xml").toURI().toURL());
    // The user names come back in the order they were given.
    assertEquals(Arrays.asList("bob", "ann"), read.getUserNameList());
    read.removeUserName("bob");
    read.exportDocument();
    assertFalse(read(new File(dir, "role.xml")).contains("bob"));
  }

  @Test
  void scriptSetsSelectedNodesInPlace(@TempDir File dir) throws Exception {
    File file = write(dir, "jrun.xml", "<jrun><service name=\"WebService\"><attribute name=\"port\">8100</attribute></service></jrun>");
    // -i names the file, and -s takes an XPath to the port attribute's text node followed by its
    // new value; the file is rewritten in place, so 8100 becomes 8101.
    XMLScript.command(new String[] {"-i", file.getPath(), "-s", "//service[@name=\"WebService\"]/attribute[@name=\"port\"]/text()", "8101"});
    assertTrue(read(file).contains("<attribute name=\"port\">8101</attribute>"), read(file));
  }
}
