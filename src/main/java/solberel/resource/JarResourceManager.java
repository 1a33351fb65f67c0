package solberel.resource;

import java.io.File;

/**
 * The JarResourceManager manages resources stored in .jar files.
 * Resource lookups are not supported and return null.
 */
public class JarResourceManager extends FileSystemResourceManager implements ResourceManager
{

  protected JarResourceManager(File rootFile) {
    super(rootFile);
  }

  /**
   * Lookups in archives always return null here.
   */
  public Resource getResource(String path) {
    return null;
  }

  public Resource getAbsoluteResource(String path) {
    return null;
  }

  public String getRealPath(String path) {
    return null;
  }

}
