package solberel.resource;

import java.util.Map;

import solberel.kernel.ServiceAdapter;
import solberel.util.FileUtils;
import solberel.util.RB;

/**
 * Abstract base implementation of ResourceManager that provides default
 * implementations for most methods.
 */
public abstract class BaseResourceManager implements ResourceManager 
{

  /**
   * Set after construction by ResourceService and may stay null when no context is passed.
   */
  protected ServiceAdapter context;
  protected ResourceServiceInterface resourceService;
  /**
   * Null until setVirtualMappings is called.
   */
  protected Map virtualMappings;

  public BaseResourceManager() { }

  public void setContext(ServiceAdapter context) {
    this.context = context;
  }

  public void setResourceService(ResourceServiceInterface resourceService) {
    this.resourceService = resourceService;
  }

  /**
   * Validate the input path. This method will throw an 
   * IllegalArgumentException if the input path is bad.
   */
  protected String validatePath(String path) {
    // A null path is rejected before normalization is attempted.
    if (path == null) {
      throw new IllegalArgumentException(RB.getString(this, "BaseResourceManager.MissingPath"));
    }
    String normalizedPath = FileUtils.normalize(path);
    // A null result from normalization is treated as an unusable path.
    if (normalizedPath == null) {
      throw new IllegalArgumentException(RB.getString(this, "BaseResourceManager.InvalidPath", path)); 
    }
    // Only rooted paths are accepted, so "index.jsp" fails here while "/index.jsp" passes.
    if (!normalizedPath.startsWith("/")) {
      throw new IllegalArgumentException(RB.getString(this, "BaseResourceManager.NoPathSlash", normalizedPath));
    }
    return normalizedPath;
  }

  /**
   * Get a virtual path that is relative to our document root.
   */
  protected String getVirtualPath(String relativePath) {
    // Depends on setVirtualMappings having been called first, otherwise the map passed along is
    // null.
    return FileUtils.getVirtualPath(virtualMappings, relativePath);
  }

  /**
   * Set the virtual mappings to be used by this resource manager
   */
  public void setVirtualMappings(Map m) {
    virtualMappings = m;
  }

  public abstract Resource getResource(String relativePath);

  /**
   * Return the first resource that is found after searching for the specified
   * relative path. The relative path may start with a '/' but it does not 
   * have to.
   */
  public abstract Resource getAbsoluteResource(String relativePath);

  public abstract String getDocumentRoot();

  public abstract String getRealPath(String relativePath);

}
