package solberel.util;

import java.net.URL;
import java.net.URLClassLoader;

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
}
