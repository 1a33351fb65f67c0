package solberel.resource;

import java.io.InputStream;
import java.util.List;

import solberel.kernel.ServiceAdapter;

/**
 * The ResourceService manages various resources. Most contexts that
 * have a document root will have an associated ResourceManager that
 * will manage that document root.
 *
 * The resource service provides a number of services for managing
 * the ResourceManagers.
 */
public interface ResourceServiceInterface extends ResourceServiceMBean
{
  /**
   * Formats a directory listing using the specified path and 
   * list of directory members.
   */
  public InputStream formatDirectory(ServiceAdapter context, String path, List members);

}
