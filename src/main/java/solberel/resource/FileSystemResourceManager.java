package solberel.resource;

import java.io.File;
import java.net.URL;

import solberel.util.FileUtils;

/**
 * A resource manager over a directory of the local file system: resource paths are taken
 * relative to that directory (or to a virtual mapping) and served as FileResource or, for
 * directories, DirectoryResource, with the check interval and cache size of the ResourceService.
 */
public class FileSystemResourceManager extends BaseResourceManager
{
  protected File root;

  protected FileSystemResourceManager(File root) {
    this.root = root;
  }

  public String getDocumentRoot() {
    return FileUtils.getPath(root);
  }

  public Resource getResource(String relativePath) {
    String path = validatePath(relativePath);
    String mapped = getVirtualPath(path);
    // A virtual mapping, when present, replaces the document root for this path.
    return createResource(path, mapped != null ? new File(mapped) : new File(root, path));
  }

  /**
   * Looks under the document root first, then on the class path of the current thread.
   */
  public Resource getAbsoluteResource(String relativePath) {
    // A leading slash is added so the path starts at the document root: "a/b" becomes "/a/b".
    if (relativePath != null && !relativePath.startsWith("/")) {
      relativePath = "/" + relativePath;
    }
    Resource r = getResource(relativePath);
    if (!r.exists()) {
      // substring(1) drops that slash again, as class loader resource names have none.
      URL u = Thread.currentThread().getContextClassLoader().getResource(relativePath.substring(1));
      // Only class path hits that are plain files can become a resource; others, such as entries
      // inside a jar, are passed over.
      if (u != null && "file".equals(u.getProtocol())) {
        try {
          // If the URL will not convert to a file, the missing document-root resource is returned.
          r = createResource(relativePath, new File(u.toURI()));
        } catch (Exception ex) { }
      }
    }
    return r;
  }

  public String getRealPath(String relativePath) {
    return getResource(relativePath).getRealPath();
  }

  protected Resource createResource(String path, File file) {
    // Decided once at creation: a path that does not exist becomes a FileResource.
    Resource r = file.isDirectory() ? new DirectoryResource(path, file) : new FileResource(path, file);
    if (resourceService != null) {
      r.setResourceCheckInterval(resourceService.getResourceCheckInterval());
      r.setResourceCacheSize(resourceService.getResourceCacheSize());
    }
    return r;
  }

}
