package solberel.resource;

import java.util.Map;

import solberel.kernel.ServiceAdapter;

/**
 * A resource manager is used to manage access to documents in a 
 * single file system or logical namespace. It maps resource paths
 * to actual locations.
 *
 * The root of the document tree that is associated with the 
 * ResourceManager can be specified using the getDocumentRoot()
 * method.
 */
public interface ResourceManager 
{

  /**
   * Returns the absolute path to the root of the resource tree. This may 
   * be a path on a file system, a path to an archive or something else.
   */
  public String getDocumentRoot();

  /**
   * Return the Resource with the specified resource path (relative to
   * our document root). Resource paths can start with a slash '/' 
   * or they can just be relative to the document root (e.g. 'index.jsp').
   * 
   * Some ResourceManagers allow virtual directory mappings. That is, they 
   * allow directories that are logically a part of the main document tree
   * but may live at completely different physical locations. In this case, 
   * the resource provider will check to see if the path falls under any of 
   * the specified mappings. 
   *
   * NOTE: The resource may or may not actually physically exist. Clients
   * must still verify this before using it.
   */
  public Resource getResource(String path);

  /**
   * Return the first resource that is found after searching for the specified
   * relative path. The relative path may start with a '/' but it does not 
   * have to. If the ResourceManager has a document root associated with it,
   * the relative path should first be checked under that document root. If 
   * it isn't found there, then the resource manager should return the first
   * resource found using whatever other mechanism is deemed appropriate, e.g.
   * the class path.
   * 
   * NOTE: The resource may or may not actually physically exist. Clients
   * must still verify this before using it.
   */
  public Resource getAbsoluteResource(String path);

  /**
   * Returns the real path for the specified resource path. The specified
   * path should be relative to the document root of this resource 
   * manager.
   */
  public String getRealPath(String path);

  /**
   * Specify a JRun context which can be used by the resource manager to 
   * look up services or resources. This method may be ignored by some
   * ResourceManagers.
   */
  public void setContext(ServiceAdapter context);

  /**
   * Specify the ResourceService managing this resource manager
   */
  public void setResourceService(ResourceServiceInterface resourceService);

  /**
   * Set the virtual mappings that will be used by this resource manager.
   * All directories that are mapped virtually should have keys that start
   * with a slash '/'. For example, to map /images to /usr/local/images
   * you would set the mapping to "/images"="/usr/local/images".
   */
  public void setVirtualMappings(Map m);
}
