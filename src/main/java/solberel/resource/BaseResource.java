package solberel.resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import solberel.util.RB;

/**
 * Default implementations for Resource methods. Reasonable
 * defaults are used for all methods.
 */
public abstract class BaseResource implements Resource
{

  /**
   * Milliseconds between rechecks of the file system; a negative value lets subclasses such as
   * FileResource stop rechecking once a value is cached.
   */
  protected long resourceCheckInterval = 1500;
  /**
   * Largest file, in bytes, that FileResource will hold in memory; zero or less disables caching.
   */
  protected int resourceCacheSize = 8096;

  //
  //
  // location methods
  //
  //

  /**
   * Get the name of this resource.
   */
  public abstract String getName();

  /**
   * Get the real path where this resource may be found. In most cases,
   * this method will return a full file path like "C:\files\foo.txt"
   * or "/var/jrun/files/foo.txt".
   */
  public abstract String getRealPath();

  /**
   * Get an InputStream for this resource. This method may throw an
   * IOException if the InputStream can't be opened.
   */
  public abstract InputStream getInputStream() throws IOException;

  /**
   * Returns a URL for this resource. The URL can be used by a url class
   * loader to try to load classes or supporting files.
   */
  public abstract URL getURL() throws MalformedURLException;

  //
  //
  // update methods
  //
  //

  /**
   * Determine whether this resource is writable.
   */
  public boolean isWritable() { return false; }

  /**
   * Set the content of this resource.
   */
  public void setContent(InputStream content) throws IOException { 
    // Read-only by default, so any write attempt fails with the real path in the message; writable
    // subclasses must override this together with isWritable.
    throw new IOException(RB.getString(this, "BaseResource.NotWritable", getRealPath()));
  }

  /**
   * Rename this resource to the new real path
   */
  public void renameTo(String realPath) throws IOException {
    // Renaming is refused by default; the message names the current real path, not the requested
    // one.
    throw new IOException(RB.getString(this, "BaseResource.CannotRename", getRealPath()));
  }

  /**
   * Delete this resource
   */
  public void delete() throws IOException {
    // Deletion is refused by default in the same way as renaming.
    throw new IOException(RB.getString(this, "BaseResource.CannotDelete", getRealPath()));
  }

  //
  //
  // informational methods
  //
  //

  /**
   * Determine if this resource exists. This method will return false
   * if the resource could not be located.
   */
  public abstract boolean exists();

  /**
   * Get the last modified time of this resource. This method will
   * return different values for different types of resources.
   */
  public abstract long getLastModified();

  /**
   * Get the size of this resource. This method may return different 
   * values for different types of resources.
   */
  public abstract long getLength();

  /**
   * Determines whether or not this resource is a collection.
   */
  public boolean isCollection() { return false; }

  /**
   * Get a list of the members of a collection
   */
  public List getCollectionMembers() { return null; }

  /**
   * Get a list of the recursed members of a collection
   */
  public List getRecursedCollectionMembers() { return null; }

  /**
   * Get a list of the members of a collection as resource paths
   */
  public List getCollectionPaths() { return null; }

  /**
   * Get a list of the recursed members of a collection
   * as resource paths
   */
  public List getRecursedCollectionPaths() { return null; }

  /**
   * The name, not the real path, is what shows in logs and listings.
   */
  public String toString() {
    return getName();
  }

  //  
  //
  // resource check and cache methods
  //
  //
  
  /**
   * Set the interval at which we check resources for changes
   */
  public void setResourceCheckInterval(long interval) {
    // Stored as given with no range check; zero means recheck on every call and a negative value
    // means check once and then trust the cached result.
    resourceCheckInterval = interval;
  }

  /**
   * Get the interval at which we check resources for changes.
   */
  public long getResourceCheckInterval() {
    return resourceCheckInterval;
  }

  /**
   * Set the maximum size of files that we cache in memory. 
   */
  public void setResourceCacheSize(int size) {
    // Stored as given; zero or a negative value turns the in-memory cache off in FileResource.
    resourceCacheSize = size;
  }

  /**
   * Get the maximum size of files that we cache in memory.
   */
  public int getResourceCacheSize() {
    return resourceCacheSize;
  }

}
