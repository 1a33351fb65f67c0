package solberel.resource;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import javax.management.ObjectInstance;

import solberel.kernel.ConfigurableServicePartition;
import solberel.kernel.ServiceAdapter;
import solberel.util.FileUtils;
import solberel.util.RB;

/**
 * The ResourceService manages various resources. Most contexts that
 * have a document root will have an associated ResourceManager that
 * will manage that document root.
 *
 * The resource service provides a number of services for managing
 * the ResourceManagers.
 */
public class ResourceService extends ConfigurableServicePartition 
                             implements ResourceServiceInterface
{

  /**
   * Not passed to the managers created below; FileSystemResourceManager reads them from this
   * service for each resource it makes.
   */
  private long resourceCheckInterval = 1500;
  private int resourceCacheSize = 8096;

  public ResourceService() { }

  /**
   * Set the interval at which we check resources for changes. A value of
   * 0 means check every time (slow). A value of -1 means don't check (fast,
   * but no updates). A reasonable value is in the range of 500-10000 ms. 
   * The default value is 1500 ms.
   */
  public void setResourceCheckInterval(long interval) {
    resourceCheckInterval = interval;
  }

  /**
   * Get the interval at which we check resources for changes.
   */
  public long getResourceCheckInterval() {
    return resourceCheckInterval;
  }
  
  /**
   * Set the maximum size of files that we cache in memory. If 
   * the value is set to 0 then we don't cache anything. In this case
   * every access to a resource will immediately hit the resource.
   */
  public void setResourceCacheSize(int size) {
    resourceCacheSize = size;
  }

  /**
   * Get the maximum size of files that we cache in memory.
   */
  public int getResourceCacheSize() {
    return resourceCacheSize;
  }

  public ResourceManager createResourceManager(String docRoot) {
    return createResourceManager(docRoot, null);
  }

  public ResourceManager createResourceManager(String docRoot, ServiceAdapter context) {
    // A null docRoot is rejected before normalization.
    if (docRoot == null) {
      throw new IllegalArgumentException(RB.getString(this, "ResourceService.MissingDocRoot"));
    }
    String normalizedDocRoot = FileUtils.normalize(docRoot);
    if (normalizedDocRoot == null) {
      throw new IllegalArgumentException(RB.getString(this, "ResourceService.InvalidDocRoot", docRoot));
    }
    // The root must exist and be readable before its type is examined.
    File root = new File(normalizedDocRoot);
    if (!root.exists()) {
      throw new IllegalArgumentException(RB.getString(this, "ResourceService.DocRootDoesNotExist", normalizedDocRoot));
    }
    if (!root.canRead()) {
      throw new IllegalArgumentException(RB.getString(this, "ResourceService.DocRootCannotBeRead", normalizedDocRoot));
    }
    ResourceManager mgr = null;
    // Directories are tested first; any other file is accepted only when it is a zip or jar
    // archive.
    if (root.isDirectory()) {
      mgr = new FileSystemResourceManager(root);
    } else if (FileUtils.isZipFile(root)) {
      mgr = new JarResourceManager(root);
    }
    // Any other kind of file is rejected, so this method never returns null.
    if (mgr == null) {
      throw new IllegalArgumentException(RB.getString(this, "ResourceService.UnsupportedDocRoot", normalizedDocRoot));
    }
    // A null context is accepted here and passed through to the manager.
    mgr.setContext(context);
    mgr.setResourceService(this);
    return mgr;
  }

  public InputStream formatDirectory(ServiceAdapter context, String path, List members) {
    // look up the formatter service in the context first, then in this service
    String name = "DirectoryFormatterService";
    ObjectInstance o = null;
    InputStream in = null;
    if (context != null) {
      o = context.findObjectInstance(name);
    }
    if (o == null) {
      // Falls back to this service's own lookup when the context is null or lacks the formatter.
      o = findObjectInstance(name);
    }
    if (o != null) {
      try {
        // The argument types must match the formatter's "format(String, List)" signature exactly.
        Object[] params = new Object[] { path, members };
        String[] types = new String[] { "java.lang.String", "java.util.List" };
        in = (InputStream)invokeMethod(o.getObjectName(), "format", params, types);
      } catch (Exception ex) {
        // A formatter failure is logged and the method returns null instead of throwing.
        getLogger().logError(ex);
      }
    }
    return in;
  }

}
