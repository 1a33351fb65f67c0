package solberel.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.security.CodeSource;
import java.security.cert.Certificate;

import solberel.instrument.InstrumentationService;

/**
 * The server's class loader over a list of URLs; a null parent limits it to those URLs and the
 * platform classes.
 */
public class JRunURLClassLoader extends URLClassLoader {

  public JRunURLClassLoader(URL[] urls) {
    super(urls);
  }

  public JRunURLClassLoader(URL[] urls, ClassLoader parent) {
    super(urls, parent);
  }

  /** While the instrumentation service is started, a class's bytes go through it before the class is defined. */
  protected Class findClass(String name) throws ClassNotFoundException {
    InstrumentationService service = InstrumentationService.getInstrumentationService();
    // Without the service the resource is not looked up, and loading goes through URLClassLoader.
    URL url = service == null ? null : findResource(name.replace('.', '/') + ".class");
    if (url == null)
      return super.findClass(name);
    try {
      URLConnection c = url.openConnection();
      // The connection does not use a cached, shared JarFile.
      c.setUseCaches(false);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      InputStream in = c.getInputStream();
      FileUtils.copy(in, out);
      in.close();
      byte[] bytes = service.instrument(name, out.toByteArray(), this);
      // A class from a jar gets the jar file's URL as its code source, not the entry's URL.
      URL location = c instanceof JarURLConnection ? ((JarURLConnection) c).getJarFileURL() : url;
      return defineClass(name, bytes, 0, bytes.length, new CodeSource(location, (Certificate[]) null));
    } catch (IOException e) {
      // Read failures become ClassNotFoundException with the cause kept.
      throw new ClassNotFoundException(name, e);
    }
  }
}
