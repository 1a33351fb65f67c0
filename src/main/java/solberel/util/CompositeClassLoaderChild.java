package solberel.util;

import java.net.URL;

/**
 * One module's part of a CompositeClassLoader: it asks the composite first, which asks the
 * composite's parent and then every child for what it lacks.
 */
public class CompositeClassLoaderChild extends JRunURLClassLoader {

  public CompositeClassLoaderChild(URL[] urls, CompositeClassLoader parent) {
    super(urls, parent);
  }

  public void addURLs(URL[] urls) {
    for (int i = 0; i < urls.length; i++)
      addURL(urls[i]);
  }

  /** Goes through the composite, which takes its lock before any child's. */
  protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
    // resolve is ignored. Every load goes through the composite, which reaches this child only
    // through findOwnClass.
    return getParent().loadClass(name);
  }

  /** The class as defined by this child from its own URLs, or null. */
  Class findOwnClass(String name) {
    // Checking findLoadedClass under the name's lock keeps the class from being defined twice.
    synchronized (getClassLoadingLock(name)) {
      Class c = findLoadedClass(name);
      try {
        return c != null ? c : findClass(name);
      } catch (ClassNotFoundException e) {
        return null;
      }
    }
  }
}
