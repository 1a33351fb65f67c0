/*
 * Starts the sample server "default" once for the class, and tests resource serving around it. A
 * ResourceManager over a temporary folder is obtained through the MBean server; the tests read
 * files by stream and by URL, list folders recursively and look up missing files. They also render
 * a listing through the server's ResourceService, see a rewritten file after the check interval,
 * and check which roots and paths are refused.
 */
package solberel.resource;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solberel.kernel.JRun;
import solberel.kernel.JRunServer;

class ResourceServiceTest {

  @TempDir File dir;

  /**
   * Writes UTF-8 text, creating parent folders first.
   */
  static void write(File f, String s) throws IOException {
    f.getParentFile().mkdirs();
    FileOutputStream out = new FileOutputStream(f);
    out.write(s.getBytes("UTF-8"));
    out.close();
  }

  /**
   * Reads the stream to its end as UTF-8 and closes it.
   */
  static String read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int c; (c = in.read()) >= 0;) out.write(c);
    in.close();
    return out.toString("UTF-8");
  }

  static JRunServer kernel;

  /** The sample server, as the README starts it. */
  @BeforeAll
  static void start() throws Exception {
    // jrun.home must be set before JRun.start so the server is found under the sample home.
    System.setProperty("jrun.home", new File("home").getAbsolutePath());
    kernel = JRun.start("default");
  }

  @AfterAll
  static void stop() {
    JRun.shutdown(kernel);
  }

  @Test
  void servesFilesByStreamAndUrlListsRecursivelyAndReportsMissing() throws Exception {
    write(new File(dir, "a.txt"), "alpha");
    write(new File(dir, "b.txt"), "beta");
    write(new File(dir, "sub/deep/c.txt"), "gamma");
    // The manager is created by invoking createResourceManager on the ResourceService MBean, with
    // the temporary folder as its root.
    ResourceManager rm = (ResourceManager)JRun.server.invoke(new ObjectName("DefaultDomain:service=ResourceService"),
        "createResourceManager", new Object[] {dir.getPath()}, new String[] {"java.lang.String"});
    assertEquals("alpha", read(rm.getResource("/a.txt").getInputStream()));
    assertEquals("beta", read(rm.getResource("/b.txt").getURL().openStream()));
    assertEquals("gamma", read(rm.getResource("/sub/deep/c.txt").getURL().openStream()));
    // Names are relative to the root, and folders end with "/"; the list is sorted because the
    // listing order is not fixed.
    List all = rm.getResource("/").getRecursedCollectionMembers();
    Collections.sort(all);
    assertEquals(Arrays.asList("a.txt", "b.txt", "sub/", "sub/deep/", "sub/deep/c.txt"), all);
    // ResourceURLClassLoader finds a nested file from its relative path under the folder URL.
    URL u = new ResourceURLClassLoader(new URL[] {dir.toURI().toURL()}).findResource("sub/deep/c.txt");
    assertEquals("gamma", read(u.openStream()));
    Resource missing = rm.getResource("/nope.txt");
    // A missing resource reports that it does not exist, has no URL, and throws when opened.
    assertFalse(missing.exists());
    assertNull(missing.getURL());
    assertThrows(IOException.class, missing::getInputStream);
  }

  @Test
  void formatsDirectoriesThroughTheFormatterServiceOfTheServer() throws Exception {
    ResourceService rs = null;
    // Takes the ResourceService among the kernel's services; if none were found, rs would stay
    // null.
    for (Iterator i = kernel.getServices(); i.hasNext();) {
      Object s = i.next();
      if (s instanceof ResourceService) rs = (ResourceService)s;
    }
    // Each listed name must appear as a link, folders included.
    String html = read(rs.formatDirectory(null, "/docs/", Arrays.asList("a.txt", "sub/")));
    assertTrue(html.contains("<a href=\"a.txt\">") && html.contains("<a href=\"sub/\">"), html);
  }

  @Test
  void checkIntervalOfTheServiceReachesItsResources() throws Exception {
    File f = new File(dir, "a.txt");
    write(f, "alpha");
    ResourceService rs = new ResourceService();
    // An interval of 0 lets each read check the file again.
    rs.setResourceCheckInterval(0);
    Resource r = rs.createResourceManager(dir.getPath()).getResource("/a.txt");
    assertEquals("alpha", read(r.getInputStream()));
    write(f, "omega");
    // Moving the modification time 5 s ahead makes the rewrite visible even on a file system with
    // coarse timestamps.
    f.setLastModified(f.lastModified() + 5000);
    Thread.sleep(5);
    assertEquals("omega", read(r.getInputStream()));
  }

  @Test
  void rejectsRootsAndPathsItCannotServe() throws Exception {
    File plain = new File(dir, "a.txt");
    write(plain, "alpha");
    ResourceService rs = new ResourceService();
    // A plain file as root and a folder that does not exist are refused, as is a path without a
    // leading "/".
    assertThrows(IllegalArgumentException.class, () -> rs.createResourceManager(plain.getPath()));
    assertThrows(IllegalArgumentException.class, () -> rs.createResourceManager(new File(dir, "none").getPath()));
    assertThrows(IllegalArgumentException.class, () -> rs.createResourceManager(dir.getPath()).getResource("a.txt"));
  }
}
