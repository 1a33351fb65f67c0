package solberel.util;

import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;

/**
 * A parent class loader that finds no resources and only the platform's own classes, so that a
 * child looks up descriptors in its own URLs alone.
 */
public class NullClassLoader extends ClassLoader {

  /**
   * One shared instance for all callers.
   */
  private static final NullClassLoader instance = new NullClassLoader();

  private NullClassLoader() {
    // A null parent means the bootstrap loader, so platform classes still load.
    super(null);
  }

  public static ClassLoader getNullClassLoader() {
    return instance;
  }

  /**
   * Overrides getResource itself, so platform resources are hidden too.
   */
  public URL getResource(String name) {
    return null;
  }

  public Enumeration getResources(String name) {
    return Collections.enumeration(Collections.EMPTY_LIST);
  }
}
