package solberel.kernel;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Tests' copy of the sample root home/, so that a test's server runs beside others.
 */
public class SampleHome {

  /** Copies home/ (less the JMS file store) into the folder, the default server's naming on a free port; its address. */
  public static String copy(File home) throws Exception {
    // Files.walk lists a folder before its contents, so createDirectories always runs before any
    // copy into it.
    try (Stream<Path> files = Files.walk(Paths.get("home"))) {
      for (Path p : (Iterable<Path>) files::iterator) {
        Path to = home.toPath().resolve(Paths.get("home").relativize(p));
        // Any path containing SERVER-INF/jms is left out. Files.copy fails on an existing file, so
        // the folder should hold none of home/'s files yet.
        if (Files.isDirectory(p))
          Files.createDirectories(to);
        else if (!p.toString().contains("SERVER-INF" + File.separator + "jms"))
          Files.copy(p, to);
      }
    }
    String url = "127.0.0.1:" + freePort();
    // The default server's jndi.properties is overwritten with this single line, so its naming
    // port differs from other copies'.
    Files.write(home.toPath().resolve("servers/default/SERVER-INF/jndi.properties"), ("java.naming.provider.url=" + url).getBytes());
    return url;
  }

  /** A loopback port free at the time of the call. */
  public static int freePort() throws Exception {
    // Port 0 lets the system choose. The socket is closed before returning, so the port is only
    // known to be free at that moment.
    ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    int port = free.getLocalPort();
    free.close();
    return port;
  }

  /** Replaces text in a file of the copy. */
  public static void replace(Path file, String from, String to) throws Exception {
    // Every occurrence is replaced, literally rather than as a regex, reading and writing UTF-8.
    Files.write(file, new String(Files.readAllBytes(file), "UTF-8").replace(from, to).getBytes("UTF-8"));
  }
}
