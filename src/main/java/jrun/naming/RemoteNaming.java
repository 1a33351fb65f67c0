package jrun.naming;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

import javax.naming.NamingException;

/**
 * The operations of a name space of the server, reached in the VM or over RMI. Names are
 * '/'-separated and taken from the root of the name space.
 */
public interface RemoteNaming extends Remote {

  /** The object bound to name; a subcontext comes back as a JRunContext. */
  public Object lookup(String name) throws NamingException, RemoteException;

  /**
   * One method serves both bind and rebind, chosen by the rebind flag. As a Remote interface,
   * every method declares RemoteException so that it can be called over RMI.
   */
  public void bind(String name, Object obj, boolean rebind) throws NamingException, RemoteException;

  public void unbind(String name) throws NamingException, RemoteException;

  public void rename(String oldName, String newName) throws NamingException, RemoteException;

  /** The NameClassPairs of the context name, or its Bindings if bindings is true. */
  public List list(String name, boolean bindings) throws NamingException, RemoteException;

  public void createSubcontext(String name) throws NamingException, RemoteException;

  public void destroySubcontext(String name) throws NamingException, RemoteException;
}
