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
import java.util.List;

import javax.management.MBeanServerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solberel.kernel.JRun;
import solberel.kernel.JRunServer;

class ResourceServiceTest {

  @TempDir File dir;

  static void write(File f, String s) throws IOException {
    f.getParentFile().mkdirs();
    FileOutputStream out = new FileOutputStream(f);
    out.write(s.getBytes("UTF-8"));
    out.close();
  }

  static String read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int c; (c = in.read()) >= 0;) out.write(c);
    in.close();
    return out.toString("UTF-8");
  }

  @Test
  void servesFilesByStreamAndUrlListsRecursivelyAndReportsMissing() throws Exception {
    write(new File(dir, "a.txt"), "alpha");
    write(new File(dir, "b.txt"), "beta");
    write(new File(dir, "sub/deep/c.txt"), "gamma");
    ResourceManager rm = new ResourceService().createResourceManager(dir.getPath());
    assertEquals("alpha", read(rm.getResource("/a.txt").getInputStream()));
    assertEquals("beta", read(rm.getResource("/b.txt").getURL().openStream()));
    assertEquals("gamma", read(rm.getResource("/sub/deep/c.txt").getURL().openStream()));
    List all = rm.getResource("/").getRecursedCollectionMembers();
    Collections.sort(all);
    assertEquals(Arrays.asList("a.txt", "b.txt", "sub/", "sub/deep/", "sub/deep/c.txt"), all);
    URL u = new ResourceURLClassLoader(new URL[] {dir.toURI().toURL()}).findResource("sub/deep/c.txt");
    assertEquals("gamma", read(u.openStream()));
    Resource missing = rm.getResource("/nope.txt");
    assertFalse(missing.exists());
    assertNull(missing.getURL());
    assertThrows(IOException.class, missing::getInputStream);
  }

  @Test
  void formatsDirectoriesThroughTheFormatterServiceOfTheServer() throws Exception {
    JRun.server = MBeanServerFactory.newMBeanServer();
    try {
      JRunServer server = new JRunServer(dir.getPath());
      ResourceService rs = new ResourceService();
      rs.setName("ResourceService");
      server.addService(rs);
      assertNull(rs.formatDirectory(null, "/docs/", Arrays.asList("a.txt")));
      DirectoryFormatterService df = new DirectoryFormatterService();
      df.setName("DirectoryFormatterService");
      server.addService(df);
      String html = read(rs.formatDirectory(null, "/docs/", Arrays.asList("a.txt", "sub/")));
      assertTrue(html.contains("<a href=\"a.txt\">") && html.contains("<a href=\"sub/\">"), html);
    } finally {
      JRun.server = null;
    }
  }

  @Test
  void checkIntervalOfTheServiceReachesItsResources() throws Exception {
    File f = new File(dir, "a.txt");
    write(f, "alpha");
    ResourceService rs = new ResourceService();
    rs.setResourceCheckInterval(0);
    Resource r = rs.createResourceManager(dir.getPath()).getResource("/a.txt");
    assertEquals("alpha", read(r.getInputStream()));
    write(f, "omega");
    f.setLastModified(f.lastModified() + 5000);
    assertEquals("omega", read(r.getInputStream()));
  }

  @Test
  void rejectsRootsAndPathsItCannotServe() throws Exception {
    File plain = new File(dir, "a.txt");
    write(plain, "alpha");
    ResourceService rs = new ResourceService();
    assertThrows(IllegalArgumentException.class, () -> rs.createResourceManager(plain.getPath()));
    assertThrows(IllegalArgumentException.class, () -> rs.createResourceManager(new File(dir, "none").getPath()));
    assertThrows(IllegalArgumentException.class, () -> rs.createResourceManager(dir.getPath()).getResource("a.txt"));
  }
}
