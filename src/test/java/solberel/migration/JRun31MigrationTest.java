/*
 * Builds a small JRun 3.1 installation in a temporary folder and runs JRun31Migration over it into
 * a copy of the sample home. The first test then checks the result end to end: the server
 * registrations and their ports, the converted JDBC resources, the users and roles, the web
 * applications, the EJB jars, the servers' lib folder and the migration log. It finally starts the
 * migrated server and logs a user in. The second test captures standard output to check the two
 * refusal messages, and checks that nothing was written under the home.
 */
package solberel.migration;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jrun.security.JRunCrypterImpl;
import jrun.security.JRunSecurityManager;
import jrun.security.metadata.JRunUsersMetaData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solberel.kernel.JRun;
import solberel.kernel.JRunServer;
import solberel.server.JNDIProperties;
import solberel.server.ServerManagement;
import solberel.util.FileUtils;

class JRun31MigrationTest {

  @TempDir
  File dir;

  @Test
  void migratesServersUsersAndWebApplications() throws Exception {
    // The migration writes into this throwaway copy of "home", and jrun.home points there so that
    // ServerManagement resolves servers under it.
    File root = new File(dir, "new");
    FileUtils.copyDir(new File("home"), root);
    System.setProperty("jrun.home", root.getPath());
    // the copy keeps the time of home/lib/servers.xml, which ServerManagement may hold already
    new File(root, "lib/servers.xml").setLastModified(System.currentTimeMillis() + 2000);
    // Makes ServerManagement reread the copy's servers.xml before the migration adds servers to
    // it.
    ServerManagement.refreshServersMetaData();
    write("old/lib/global.properties", "jdbc.class=x\n");
    // Passwords are plain here; group staff holds ann and bob, and role manager names that group
    // and "*". The assertions below expect both roles to end up listing exactly ann and bob.
    write("old/lib/users.properties", "user.ann=secret\nuser.bob=pw\ngroup.staff=ann,bob\nrole.manager=staff,*\n");
    // The default server gets a web port, a JDBC source using the 3.1 driver and URL, and two web
    // applications. Their root folders use ${jrun.server.rootdir} and ${jrun.rootdir}, and they
    // are mapped to / and /store.
    write("old/servers/default/local.properties", "web.endpoint.main.port=8100\n"
        + "jdbc.shop.driver=allaire.jrun.jdbc.JRunDriver\njdbc.shop.url=jdbc:jrun:sqlserver://db\njdbc.shop.param.user=sa\n"
        + "servlet.webapps=home, store\nhome.rootdir=${jrun.server.rootdir}/home\nstore.rootdir=${jrun.rootdir}/apps/store\n"
        + "webapp.mapping./=home\nwebapp.mapping./store=store\n");
    write("old/servers/default/home/index.html", "home");
    // This is a session file under store's WEB-INF; the migrated copy must leave the sessions
    // folder out.
    write("old/apps/store/WEB-INF/sessions/s", "session");
    // a server with no web applications (no servlet.webapps), an EJB jar, and the servers' lib
    write("old/servers/main/local.properties", "");
    // This names shop.jar as the EJB jar of server main; it is expected to arrive directly under
    // servers/main.
    write("old/servers/main/deploy/deploy.properties", "ejipt.ejbJars=shop.jar\n");
    write("old/servers/main/deploy/shop.jar", "jar");
    write("old/servers/lib/x.jar", "x");

    // The only argument is the root of the 3.1 installation.
    JRun31Migration.main(new String[] {new File(dir, "old").getPath()});

    // default exists already, so its copy is default2; every server keeps ports of its own
    Set ports = new HashSet();
    // The sample home already has default, default2 is the migrated default, and main is the
    // migrated main.
    for (String name : new String[] {"default", "default2", "main"}) {
      assertNotNull(ServerManagement.getServerRootDirectory(name), name);
      for (int port : ServerManagement.listServerPortsUsed(name))
        assertTrue(ports.add(port), name + " " + port);
    }
    File server = new File(root, "servers/default2");
    String resources = read(new File(server, "SERVER-INF/jrun-resources.xml"));
    // The data source is named jdbc/shop, and its 3.1 driver and URL are rewritten to the
    // macromedia ones.
    assertTrue(resources.contains("<jndi-name>jdbc/shop</jndi-name>") && resources.contains("jdbc:macromedia:sqlserver://db")
        && resources.contains("macromedia.jdbc.MacromediaDriver"), resources);
    // The server's previous jrun-resources.xml is kept beside the new one with an .old suffix.
    assertTrue(new File(server, "SERVER-INF/jrun-resources.xml.old").isFile());
    JRunUsersMetaData users = new JRunUsersMetaData();
    users.importXML(new File(server, "SERVER-INF/jrun-users.xml"));
    String cipher = users.getUser("bob").getPassword();
    // The stored password must equal JRunCrypterImpl's encryption of the plain 3.1 password "pw".
    assertEquals(new JRunCrypterImpl().encrypt("pw"), cipher);
    assertEquals(Arrays.asList("ann", "bob"), users.getRole("manager").getUserNameList());
    assertEquals(Arrays.asList("ann", "bob"), users.getRole("staff").getUserNameList());
    assertEquals("home", read(new File(server, "home/index.html")));
    assertTrue(read(new File(server, "store/WEB-INF/jrun-web.xml")).contains("<context-root>/store</context-root>"));
    assertFalse(new File(server, "store/WEB-INF/sessions").exists());
    String log = read(new File(root, "logs/migration.log"));
    // "rror" matches both "Error" and "error".
    assertTrue(log.contains("jdbc/shop") && !log.contains("rror"), log);
    assertEquals("jar", read(new File(root, "servers/main/shop.jar")));
    assertEquals("x", read(new File(root, "servers/lib/x.jar")));
    assertTrue(read(new File(root, "servers/main/SERVER-INF/jrun-users.xml")).contains("ann"));

    // the migrated server starts, its users log in
    ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    // Port 0 lets the system pick a free port. The socket is closed before the server starts so
    // that the JNDI provider can bind it, and the setting is written offline because the server is
    // not running yet.
    JNDIProperties.setOfflineJNDIProperty("default2", "java.naming.provider.url", "127.0.0.1:" + free.getLocalPort());
    free.close();
    JRunServer kernel = JRun.start("default2");
    try {
      // The security manager is fetched through the kernel's invokeMethod on the MBean found by
      // the name JRunSecurityManager.
      JRunSecurityManager security = (JRunSecurityManager) kernel.invokeMethod(
          kernel.findObjectInstance("JRunSecurityManager").getObjectName(), "getJRunSecurityManager", null, null);
      assertNotNull(security.authenticate("bob", "pw"));
      // The stored cipher text itself does not log in, and neither does ann's password, so only
      // bob's plain password works.
      assertThrows(SecurityException.class, () -> security.authenticate("bob", cipher));
      assertThrows(SecurityException.class, () -> security.authenticate("bob", "secret"));
    } finally {
      // Runs in finally so the server is stopped even when an assertion fails.
      JRun.shutdown(kernel);
    }
  }

  @Test
  void refusesNoHomeAndAFolderThatIsNoInstallation() throws Exception {
    // jrun.home is the empty temporary folder, which holds no 3.1 installation.
    System.setProperty("jrun.home", dir.getPath());
    PrintStream out = System.out;
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    // The autoflushing stream collects everything main prints while the two calls run.
    System.setOut(new PrintStream(text, true));
    try {
      // With no argument main prints the SpecifyHome message. Given a folder without a 3.1 layout,
      // it prints Invalid31Home with that path and a trailing "/".
      JRun31Migration.main(new String[0]);
      JRun31Migration.main(new String[] {dir.getPath()});
    } finally {
      System.setOut(out);
    }
    assertTrue(text.toString().startsWith("JRun31Migration.SpecifyHome"), text.toString());
    assertTrue(text.toString().contains("JRun31Migration.Invalid31Home: " + dir.getPath() + "/"), text.toString());
    // Neither refusal may create the servers folder under the home.
    assertFalse(new File(dir, "servers").exists());
  }

  /**
   * Writes UTF-8 text under the temporary folder, creating parent folders first.
   */
  private void write(String path, String text) throws Exception {
    File f = new File(dir, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
  }

  private static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }
}
