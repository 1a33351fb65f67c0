package solberel.util;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A class loader made of children (one per module) that see each other's classes: a class or
 * resource that the parent lacks is looked for in every child, also in those added later.
 */
public class CompositeClassLoader extends ClassLoader {

  private final List children = new ArrayList();

  public CompositeClassLoader() {
    // Defaults to the loader of this class as parent.
    super(CompositeClassLoader.class.getClassLoader());
  }

  public CompositeClassLoader(ClassLoader parent) {
    super(parent);
  }

  /** Adds a child over the URLs and returns it. */
  public CompositeClassLoaderChild addURLs(URL[] urls) {
    CompositeClassLoaderChild child = new CompositeClassLoaderChild(urls, this);
    synchronized (children) {
      children.add(child);
    }
    return child;
  }

  /**
   * Returns a copy, so lookups run without holding the lock and children added meanwhile do not
   * disturb them.
   */
  private CompositeClassLoaderChild[] children() {
    synchronized (children) {
      return (CompositeClassLoaderChild[]) children.toArray(new CompositeClassLoaderChild[children.size()]);
    }
  }

  protected Class findClass(String name) throws ClassNotFoundException {
    // Children are asked in the order they were added; the first that defines the class wins.
    CompositeClassLoaderChild[] c = children();
    for (int i = 0; i < c.length; i++) {
      // findOwnClass rather than loadClass, because a child's loadClass comes back here and would
      // loop.
      Class cls = c[i].findOwnClass(name);
      if (cls != null)
        return cls;
    }
    throw new ClassNotFoundException(name);
  }

  protected URL findResource(String name) {
    CompositeClassLoaderChild[] c = children();
    for (int i = 0; i < c.length; i++) {
      URL url = c[i].findResource(name);
      if (url != null)
        return url;
    }
    return null;
  }
}
