/*
 * Keeps a whole name space in memory as nested Dir maps under root, walking '/'-separated paths
 * one component at a time. Every public method is synchronized on the tree, so only one operation
 * reads or changes the maps at a time. Subcontexts never leave as maps: value() wraps each one in
 * a JRunContext that points back at this tree, with the subcontext's path as its prefix.
 */
package jrun.naming;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NotContextException;

/**
 * A name space held in memory: nested maps of name components, a map for each subcontext.
 */
public class NamingTree implements RemoteNaming {

  /** A subcontext, told apart from a bound map by its class. */
  static class Dir extends HashMap {
  }

  private final Dir root = new Dir();

  /**
   * Drops empty components, so leading, trailing or doubled slashes are ignored: "/a//b/" gives
   * [a, b] and "" gives an empty array.
   */
  static String[] split(String name) {
    List parts = new ArrayList();
    for (int i = 0, j; i < name.length(); i = j + 1) {
      j = name.indexOf('/', i);
      if (j < 0)
        j = name.length();
      if (j > i)
        parts.add(name.substring(i, j));
    }
    return (String[]) parts.toArray(new String[parts.size()]);
  }

  /** The subcontext holding the last component of path. */
  private Dir parent(String[] path, String name) throws NamingException {
    // An empty name has no last component to bind, find or remove.
    if (path.length == 0)
      throw new InvalidNameException(name);
    Dir dir = root;
    // Walks every component but the last: for a/b/c it returns the map of b.
    for (int i = 0; i < path.length - 1; i++)
      dir = dir(dir, path[i], name);
    return dir;
  }

  private static Dir dir(Dir dir, String component, String name) throws NamingException {
    Object o = dir.get(component);
    if (o instanceof Dir)
      return (Dir) o;
    // A missing component throws NameNotFoundException; one bound to a non-context object throws
    // NotContextException.
    throw o == null ? (NamingException) new NameNotFoundException(name) : new NotContextException(name);
  }

  private Dir dir(String name) throws NamingException {
    String[] path = split(name);
    Dir dir = root;
    for (int i = 0; i < path.length; i++)
      dir = dir(dir, path[i], name);
    return dir;
  }

  private Object value(String name, Object o) {
    return o instanceof Dir ? new JRunContext(this, name, null) : o;
  }

  public synchronized Object lookup(String name) throws NamingException {
    String[] path = split(name);
    if (path.length == 0)
      return value(name, root);
    Dir dir = parent(path, name);
    // containsKey is used rather than get, so a name bound to null is still found and returns
    // null.
    if (!dir.containsKey(path[path.length - 1]))
      throw new NameNotFoundException(name);
    return value(name, dir.get(path[path.length - 1]));
  }

  public synchronized void bind(String name, Object obj, boolean rebind) throws NamingException {
    String[] path = split(name);
    Dir dir = parent(path, name);
    if (!rebind && dir.containsKey(path[path.length - 1]))
      throw new NameAlreadyBoundException(name);
    dir.put(path[path.length - 1], obj);
  }

  public synchronized void unbind(String name) throws NamingException {
    String[] path = split(name);
    // A missing last component is ignored, but a missing intermediate context still throws.
    parent(path, name).remove(path[path.length - 1]);
  }

  public synchronized void rename(String oldName, String newName) throws NamingException {
    String[] path = split(oldName);
    Dir dir = parent(path, oldName);
    if (!dir.containsKey(path[path.length - 1]))
      throw new NameNotFoundException(oldName);
    // Binds under the new name before removing the old one, so if the bind fails the old binding
    // stays.
    bind(newName, dir.get(path[path.length - 1]), false);
    dir.remove(path[path.length - 1]);
  }

  public synchronized List list(String name, boolean bindings) throws NamingException {
    List list = new ArrayList();
    for (Iterator i = dir(name).entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry) i.next();
      String child = (String) e.getKey();
      // A subcontext entry is listed with JRunContext as its class name; a null binding has no
      // class name.
      Object o = value(name + "/" + child, e.getValue());
      String className = o == null ? null : o.getClass().getName();
      list.add(bindings ? new Binding(child, className, o) : new NameClassPair(child, className));
    }
    return list;
  }

  public synchronized void createSubcontext(String name) throws NamingException {
    bind(name, new Dir(), false);
  }

  public synchronized void destroySubcontext(String name) throws NamingException {
    // dir() fails for a missing name or one that is not a context. An empty name reaches root and
    // then fails in unbind with InvalidNameException.
    if (!dir(name).isEmpty())
      throw new ContextNotEmptyException(name);
    unbind(name);
  }
}
