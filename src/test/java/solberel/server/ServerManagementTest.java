/*
 * Builds a minimal home in a temporary folder: an empty servers.xml, and server one with its JNDI
 * provider on port 2908 and WebService on port 8100. The test then registers one, creates two as a
 * copy of it, changes a registry attribute and deletes two, all through ServerManagement's static
 * methods. Each step is checked against the registry, the servers' property files or servers.xml
 * on disk.
 */
package solberel.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solberel.kernel.agents.JRunAdminService;

class ServerManagementTest {

  @TempDir
  Path root;

  @Test
  void addsCreatesChangesAndDeletesServers() throws Exception {
    System.setProperty("jrun.home", root.toString());
    write("lib/servers.xml", "<servers></servers>");
    write("one/SERVER-INF/jndi.properties", "java.naming.provider.url=localhost:2908\n");
    write("one/SERVER-INF/jrun.xml", "<jrun-server><service class=\"x\" name=\"WebService\">"
        + "<attribute name=\"port\">8100</attribute></service></jrun-server>");
    File serversXml = root.resolve("lib/servers.xml").toFile();

    // ${jrun.home} is stored as given and expands to the temporary root when read back.
    ServerManagement.addServer("one", "${jrun.home}/one");
    assertEquals(root.resolve("one").toString(), ServerManagement.getServerRootDirectory("one"));
    // the new server is a copy of the first one, moved to ports no registered server uses
    ServerManagement.createServer("two", "${jrun.home}/two", "${jrun.home}/one");
    int[] ports = ServerManagement.listServerPortsUsed("two");
    java.util.Arrays.sort(ports);
    // Both ports move up by one, 2908 to 2909 and 8100 to 8101, which is the next port no
    // registered server uses. They are sorted because their order is not fixed.
    assertArrayEquals(new int[] {2909, 8101}, ports);
    assertEquals("localhost:2909", JNDIProperties.getOfflineJNDIProperty("two", "java.naming.provider.url"));
    assertEquals("8101", new JRunAdminService().getOfflineServiceProperty("two", "WebService", "port"));

    ServerManagement.setServerMetadataAttribute("two", "Directory", "${jrun.home}/one");
    // The attribute is set as "Directory" and read as "directory", and the same value comes back.
    assertEquals("${jrun.home}/one", ServerManagement.getServerMetadataAttribute("two", "directory"));
    // This points two back at its own folder, so that the deletion below removes two and not one,
    // and writes the change to servers.xml.
    ServerManagement.setServerMetadataAttribute("two", "Directory", "${jrun.home}/two");
    assertTrue(read(serversXml).contains("${jrun.home}/two"));

    // With true, the server's folder is removed along with its registration.
    ServerManagement.deleteServer("two", true);
    assertNull(ServerManagement.getServerRootDirectory("two"));
    assertFalse(read(serversXml).contains("two"));
    assertFalse(root.resolve("two").toFile().exists());
  }

  private void write(String path, String text) throws Exception {
    File f = root.resolve(path).toFile();
    f.getParentFile().mkdirs();
    FileWriter w = new FileWriter(f);
    w.write(text);
    w.close();
  }

  private static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }
}
