package solberel.resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * A general means of accessing resources such as local files
 * and directories.
 *
 * Resources may be read-only or read-write. The <code>isWritable()</code>
 * method will return whether or not a resource is writable.
 */
public interface Resource 
{

  //
  //
  // location methods
  //
  //

  /**
   * Get the name of this resource.
   */
  public String getName();

  /**
   * Get the real path where this resource may be found.
   */
  public String getRealPath();

  /**
   * Get an InputStream for this resource.
   */
  public InputStream getInputStream() throws IOException;

  /**
   * Returns a URL for this resource.
   */
  public URL getURL() throws MalformedURLException;

  //
  //
  // update methods
  //
  //

  /**
   * Determine whether this resource is writable.
   */
  public boolean isWritable();

  /**
   * Set the content of this resource.
   */
  public void setContent(InputStream content) throws IOException;

  /**
   * Rename this resource to the new path
   */
  public void renameTo(String newPath) throws IOException;

  /**
   * Delete this resource
   */
  public void delete() throws IOException;

  //
  //
  // informational methods
  //
  //

  /**
   * Determine if this resource exists.
   * @return boolean of whether this Resource exists.
   */
  public boolean exists();

  /**
   * Get the last modified time of this resource.
   */
  public long getLastModified();

  /**
   * Get the size of this resource.
   */
  public long getLength();

  /**
   * Determines whether or not this resource is a collection.
   */
  public boolean isCollection();

  /**
   * Get a list of the immediate collection members
   */
  public List getCollectionMembers();

  /**
   * Get a list of the recursed collection members
   */
  public List getRecursedCollectionMembers();

  /**
   * Get a list of the immediate collection members as resource paths
   */
  public List getCollectionPaths();

  /**
   * Get a list of the recursed members of a collection
   * as resource paths
   */
  public List getRecursedCollectionPaths();

  //
  //
  // resource check and cache methods
  //
  //

  /**
   * Set the interval at which we check resources for changes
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
