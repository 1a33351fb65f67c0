package solberel.resource;

import solberel.kernel.ConfigurableServicePartitionMBean;
import solberel.kernel.ServiceAdapter;

/**
 * The ResourceService manages various resources. Most contexts that
 * have a document root will have an associated ResourceManager that
 * will manage that document root.
 *
 * The resource service provides a number of services for managing
 * the ResourceManagers.
 */
public interface ResourceServiceMBean extends ConfigurableServicePartitionMBean
{

  /**
   * Create a ResourceManager using the specified document root
   */
  public ResourceManager createResourceManager(String docRoot);

  /**
   * Create a ResourceManager using the specified document root and
   * the specified context.
   */
  public ResourceManager createResourceManager(String docRoot, ServiceAdapter context);

  /**
   * Set the interval at which we check resources for changes. A value of
   * 0 means check every time (slow). A value of -1 means don't check (fast,
   * but no updates). A reasonable value is in the range of 500-10000 ms. 
   * The default value is 1500 ms.
   */
  public void setResourceCheckInterval(long interval);

  /**
   * Get the interval at which we check resources for changes.
   */
  public long getResourceCheckInterval();
  
  /**
   * Set the maximum size of files that we cache in memory. If 
   * the value is set to 0 then we don't cache anything. In this case
   * every access to a resource will immediately hit the resource.
   */
  public void setResourceCacheSize(int size);

  /**
   * Get the maximum size of files that we cache in memory.
   */
  public int getResourceCacheSize();

}
