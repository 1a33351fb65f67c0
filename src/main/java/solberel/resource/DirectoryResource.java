package solberel.resource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A resource for a directory on the local file system.
 *
 * Directories are read-only and cannot have content written or
 * set. The main functionality that is provided by this class is
 * to list the members of the directory.
 */
public class DirectoryResource extends FileResource implements Resource
{

  public DirectoryResource(String relativePath, File file) {
    super(relativePath, file);
  }

  public String getRealPath() {
    String path = super.getRealPath();
    // Appends a slash so that "/var/docs" becomes "/var/docs/"; the value cached by the superclass
    // stays unchanged.
    if (!path.endsWith("/")) {
      path = path + "/";
    }
    return path;
  }

  public InputStream getInputStream() throws IOException {
    // A directory has no byte content, so callers get null here rather than an exception.
    return null;
  }

  protected List getCollectionResources() {
    List l = getCollectionMembers();
    List resources = null;
    if (l != null) {
      resources = new ArrayList();
      for (Iterator iterator = l.iterator(); iterator.hasNext();) {
        String name = (String)iterator.next();
        // Drops a leading slash so that File(parent, name) stays under this directory.
        if (name.startsWith("/")) name = name.substring(1);
        File file = new File(this.file, name);
        Resource r = null;
        // Subdirectories become DirectoryResource so that they can be listed in turn.
        if (file.isDirectory()) {
          r = new DirectoryResource(name, file);
        } else {
          r = new FileResource(name, file);
        }
        // Children inherit this resource's check interval and cache size rather than the defaults.
        r.setResourceCheckInterval(getResourceCheckInterval());
        r.setResourceCacheSize(getResourceCacheSize());
        resources.add(r);
      }
      return resources;
    }
    // Null when the directory cannot be listed; an empty directory gives an empty list.
    return resources;
  }

  public long getLastModified() {
    return file.lastModified();
  }

  public long getLength() {
    // A directory has no meaningful byte length, so -1 is returned.
    return -1;
  }

  /**
   * Determine if this resource is a collection. The DirectoryResource
   * class always returns true for this method.
   */
  public boolean isCollection() { return true; }

  /**
   * Get the list of members of this collection. This method returns only
   * the top level members (like the results of a "ls" or "dir" command).
   */
  public List getCollectionMembers() {
    return getMembers(false, false);    
  }

  /**
   * Get the recursed list of members of this collection. This method will
   * return the nested members of a directory.
   */
  public List getRecursedCollectionMembers() {
    return getMembers(true, false);
  }

  /**
   * Get the list of subdirectories of this collection, each ending with
   * a slash. This method returns only the top level members.
   */
  public List getCollectionPaths() {
    return getMembers(false, true);
  }

  /**
   * Get the recursed list of subdirectories of this collection, each
   * ending with a slash. This method will return the nested members of
   * a directory.
   */
  public List getRecursedCollectionPaths() {
    return getMembers(true, true);
  }

  /**
   * Returns all the members of this collection, optionally recursing
   */
  protected List getMembers(boolean recurse, boolean justDirs) {
    // File.list returns null when the path is not a readable directory, and then this method
    // returns null.
    String[] s = file.list();
    List l = null;
    if (s != null) {
      l = new ArrayList();
      for (int i = 0; i < s.length; i++) {
        File f = new File(file, s[i]);
        if (justDirs) {
          if (f.isDirectory()) {
            // Directory names end with "/", and the recursive overload relies on that marker.
            l.add(s[i] + "/");
          }
        } else {
          String tail = "";
          if (f.isDirectory()) { tail = "/"; }
          l.add(s[i] + tail);
        }
      }
      if (recurse) {
        // Nested entries are appended after all top-level entries, so the result is breadth-first
        // by level.
        l.addAll(getMembers(file, l, justDirs));
      }
    }
    return l;
  }

  /**
   * Returns the members of this directory starting at the specified 
   * root directory and using the specified files
   */
  protected List getMembers(File root, List files, boolean justDirs) {
    List l = new ArrayList();
    for (Iterator iterator = files.iterator(); iterator.hasNext();) {
      String path = (String)iterator.next();
      // Directory entries end with "/", which is dropped here and so keeps nested entries free of
      // "//". Only directories are opened.
      if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
      File f = new File(root, path);
      if (f.isDirectory()) {
        List dirList = new ArrayList();
        // No null check on this list, unlike the one-argument overload.
        String[] s = f.list();
        for (int i = 0; i < s.length; i++) {
          File d = new File(f, s[i]);
          if (justDirs) {
            if (d.isDirectory()) {
              // Nested entries keep the parent entry as a prefix, so each listed name records its
              // full route from this directory.
              dirList.add(path + "/" + s[i] + "/");
            }
          } else {
            String tail = "";
            if (d.isDirectory()) { tail = "/"; }
            dirList.add(path + "/" + s[i] + tail);
          }
        }
        l.addAll(dirList);
        // Recursion ends at directories that have no subdirectories.
        l.addAll(getMembers(root, dirList, justDirs));
      }
    }
    return l;
  }

}
