/*
 * Implements a JNDI Context by turning each name into a root-relative path and handing it to a
 * RemoteNaming: this context's own, or the VM's "java:" tree. Each String operation picks the name
 * space with naming(), builds the path with full(), and turns a RemoteException into a
 * CommunicationException through failed(). The Name overloads pass their toString() to the String
 * ones. Lookups go through NamingManager.getObjectInstance, so object factories in the environment
 * can replace what is bound. The environment is transient and is rebuilt empty on demand by env(),
 * so a deserialized context starts with no settings.
 */
package jrun.naming;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.spi.NamingManager;

/**
 * A context of the server's naming: a place in a name space, reached in the VM or, sent to a
 * client, over RMI. A name with a scheme ("jrun:", "java:") is taken from the root of its name
 * space, "java:" being the name space of this VM; any other name from this context.
 */
public class JRunContext implements Context, Serializable {

  /**
   * The name space that every name without a "java:" scheme is passed to.
   */
  private RemoteNaming naming;
  /**
   * Path of this context from the root of its name space. For a root context it is "", so full()
   * makes "/x", which NamingTree.split reads as "x".
   */
  private String prefix;
  private transient Hashtable env;

  public JRunContext(RemoteNaming naming, String prefix, Hashtable env) {
    this.naming = naming;
    this.prefix = prefix;
    // The table is cloned so later changes to the caller's table do not reach this context; a null
    // env gives an empty table.
    this.env = env == null ? new Hashtable() : (Hashtable) env.clone();
  }

  /** Where the ORB's name service takes IIOP references: the IIOP URL of its host and port. */
  public String getIIOPProviderURL() {
    return "iiop://" + System.getProperty("org.omg.CORBA.ORBInitialHost", "localhost") + ":"
        + System.getProperty("org.omg.CORBA.ORBInitialPort", "2809") + "/";
  }

  /**
   * A scheme counts only if the colon comes after the first character and before any '/':
   * "java:comp/env" gives "java", while "a/b:c" and ":x" give null.
   */
  private static String scheme(String name) {
    int colon = name.indexOf(':');
    int slash = name.indexOf('/');
    return colon > 0 && (slash < 0 || colon < slash) ? name.substring(0, colon) : null;
  }

  /**
   * Only "java" switches to the VM's own tree; "jrun:" names and names without a scheme stay on
   * this context's naming.
   */
  private RemoteNaming naming(String name) {
    return "java".equals(scheme(name)) ? NamingService.javaNaming : naming;
  }

  /**
   * A schemed name loses its "scheme:" and starts at the root. Any other name is put under prefix,
   * e.g. prefix "jms_provider" and name "qcf" give "jms_provider/qcf".
   */
  private String full(String name) {
    String scheme = scheme(name);
    return scheme != null ? name.substring(scheme.length() + 1) : prefix + "/" + name;
  }

  /**
   * A RemoteException becomes a CommunicationException, so callers can tell transport failures
   * from naming ones; in both cases the cause is kept.
   */
  private static NamingException failed(String name, Exception e) {
    NamingException ne = e instanceof RemoteException ? new CommunicationException(name) : new NamingException(name);
    ne.setRootCause(e);
    return ne;
  }

  public Object lookup(String name) throws NamingException {
    try {
      Object o = naming(name).lookup(full(name));
      return NamingManager.getObjectInstance(o, new CompositeName(name), this, env());
    } catch (NamingException e) {
      throw e;
    } catch (Exception e) {
      throw failed(name, e);
    }
  }

  public void bind(String name, Object obj) throws NamingException {
    try {
      naming(name).bind(full(name), obj, false);
    } catch (RemoteException e) {
      throw failed(name, e);
    }
  }

  public void rebind(String name, Object obj) throws NamingException {
    try {
      naming(name).bind(full(name), obj, true);
    } catch (RemoteException e) {
      throw failed(name, e);
    }
  }

  public void unbind(String name) throws NamingException {
    try {
      naming(name).unbind(full(name));
    } catch (RemoteException e) {
      throw failed(name, e);
    }
  }

  public void rename(String oldName, String newName) throws NamingException {
    try {
      // Both names are made full, but only oldName chooses the name space they go to.
      naming(oldName).rename(full(oldName), full(newName));
    } catch (RemoteException e) {
      throw failed(oldName, e);
    }
  }

  public NamingEnumeration list(String name) throws NamingException {
    try {
      return new Enumeration(naming(name).list(full(name), false));
    } catch (RemoteException e) {
      throw failed(name, e);
    }
  }

  public NamingEnumeration listBindings(String name) throws NamingException {
    try {
      return new Enumeration(naming(name).list(full(name), true));
    } catch (RemoteException e) {
      throw failed(name, e);
    }
  }

  public void destroySubcontext(String name) throws NamingException {
    try {
      naming(name).destroySubcontext(full(name));
    } catch (RemoteException e) {
      throw failed(name, e);
    }
  }

  public Context createSubcontext(String name) throws NamingException {
    try {
      naming(name).createSubcontext(full(name));
      // The new context's prefix is the full path just created, so names given to it resolve under
      // the subcontext.
      return new JRunContext(naming(name), full(name), env);
    } catch (RemoteException e) {
      throw failed(name, e);
    }
  }

  public Object lookupLink(String name) throws NamingException {
    // Links are not followed in any separate way; this is a plain lookup.
    return lookup(name);
  }

  public NameParser getNameParser(String name) {
    return new NameParser() {
      public Name parse(String name) throws NamingException {
        return new CompositeName(name);
      }
    };
  }

  public String composeName(String name, String prefix) {
    // Joins with '/', e.g. name "b" and prefix "a" give "a/b"; an empty prefix returns name
    // unchanged.
    return prefix.length() == 0 ? name : prefix + "/" + name;
  }

  public Name composeName(Name name, Name prefix) throws NamingException {
    // The prefix is cloned because addAll changes the Name it is called on, which would otherwise
    // alter the caller's prefix.
    return ((Name) prefix.clone()).addAll(name);
  }

  public Object addToEnvironment(String propName, Object propVal) {
    return env().put(propName, propVal);
  }

  public Object removeFromEnvironment(String propName) {
    return env().remove(propName);
  }

  public Hashtable getEnvironment() {
    return (Hashtable) env().clone();
  }

  /**
   * env is transient, so after deserialization it stays null until first used here.
   */
  private Hashtable env() {
    if (env == null)
      env = new Hashtable();
    return env;
  }

  public void close() {
  }

  public String getNameInNamespace() {
    return prefix;
  }

  public Object lookup(Name name) throws NamingException {
    return lookup(name.toString());
  }

  public void bind(Name name, Object obj) throws NamingException {
    bind(name.toString(), obj);
  }

  public void rebind(Name name, Object obj) throws NamingException {
    rebind(name.toString(), obj);
  }

  public void unbind(Name name) throws NamingException {
    unbind(name.toString());
  }

  public void rename(Name oldName, Name newName) throws NamingException {
    rename(oldName.toString(), newName.toString());
  }

  public NamingEnumeration list(Name name) throws NamingException {
    return list(name.toString());
  }

  public NamingEnumeration listBindings(Name name) throws NamingException {
    return listBindings(name.toString());
  }

  public void destroySubcontext(Name name) throws NamingException {
    destroySubcontext(name.toString());
  }

  public Context createSubcontext(Name name) throws NamingException {
    return createSubcontext(name.toString());
  }

  public Object lookupLink(Name name) throws NamingException {
    return lookup(name.toString());
  }

  public NameParser getNameParser(Name name) {
    return getNameParser(name.toString());
  }

  /** The entries of a listing. */
  static class Enumeration implements NamingEnumeration {

    private Iterator entries;

    /**
     * The list is iterated as given; next and nextElement throw once it is exhausted, as
     * Iterator.next does.
     */
    Enumeration(List entries) {
      this.entries = entries.iterator();
    }

    public boolean hasMore() {
      return entries.hasNext();
    }

    public Object next() {
      return entries.next();
    }

    public boolean hasMoreElements() {
      return entries.hasNext();
    }

    public Object nextElement() {
      return entries.next();
    }

    public void close() {
    }
  }
}
