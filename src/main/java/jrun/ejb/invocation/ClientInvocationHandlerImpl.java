package jrun.ejb.invocation;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.util.List;
import java.util.Set;

import javax.ejb.EJBException;

import jrun.ejb.EJBInvocation;
import jrun.security.JRunClientSecurityContext;

import solberel.cluster.ClusterAlgorithm;
import solberel.cluster.StatefulBuddyAlgorithm;
import solberel.rmi.RMIBrokerRemote;

/**
 * The handler of the dynamic proxies that are a bean's homes and objects: each call becomes an
 * EJBInvocation of the container (subsystem) and instance id it holds, made in this VM for a
 * local view and through the first available server's RMI broker for a remote one, under the
 * caller's security id. A checked exception the interface does not declare reaches a local caller
 * as an EJBException and a remote one as a RemoteException. The calls of a clustered object carry
 * its cluster algorithm and servers; when its primary server is down they go to its buddy.
 */
public class ClientInvocationHandlerImpl implements InvocationHandler, Serializable
{
  private String subsystem;
  private Object id;
  private Object securityID;
  private boolean local;
  private boolean home;
  private List availableServers;
  private Set iorDescriptors;
  private ClusterAlgorithm clusterAlgorithm;

  public ClientInvocationHandlerImpl(String subsystem, Object id, Object securityID, boolean local, boolean home,
      List availableServers)
  {
    this.subsystem = subsystem;
    this.id = id;
    this.securityID = securityID;
    this.local = local;
    this.home = home;
    this.availableServers = availableServers;
  }

  public Object getID()
  {
    return id;
  }

  public String getSubsystem()
  {
    return subsystem;
  }

  public List getAvailableServers()
  {
    return availableServers;
  }

  /** The bean's IOR security descriptors, for the CSIv2 component of its IIOP references. */
  public Set getIorDescriptors()
  {
    return iorDescriptors;
  }

  public void setIorDescriptors(Set iorDescriptors)
  {
    this.iorDescriptors = iorDescriptors;
  }

  public void setClusterAlgorithm(ClusterAlgorithm clusterAlgorithm)
  {
    this.clusterAlgorithm = clusterAlgorithm;
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    // Methods of Object are answered here without calling any container, so equals, hashCode and
    // toString work on any proxy.
    if (method.getDeclaringClass() == Object.class)
    {
      if (method.getName().equals("equals"))
      {
        Object other = args[0];
        if (other == null || !Proxy.isProxyClass(other.getClass())
            || !(Proxy.getInvocationHandler(other) instanceof ClientInvocationHandlerImpl))
          return Boolean.FALSE;
        ClientInvocationHandlerImpl h = (ClientInvocationHandlerImpl) Proxy.getInvocationHandler(other);
        // Proxies are equal when they name the same container, the same view (home or object,
        // local or remote) and equal ids. Servers, security id and cluster algorithm do not count.
        return Boolean.valueOf(h.subsystem.equals(subsystem) && h.home == home && h.local == local
            && (id == null ? h.id == null : id.equals(h.id)));
      }
      if (method.getName().equals("hashCode"))
        return new Integer(subsystem.hashCode() ^ (id == null ? 0 : id.hashCode()));
      // For example, subsystem "Account" gives "Account home" for a home with a null id, and
      // "Account:42" for an object with id 42.
      return subsystem + (home ? " home" : "") + (id == null ? "" : ":" + id);
    }
    // The calling thread's security id takes precedence. The one the proxy was made with is used
    // only when the thread has none.
    Object caller = JRunClientSecurityContext.getSecurityID();
    EJBInvocation invocation = new EJBInvocation(method, args, id, caller != null ? caller : securityID, home, local);
    invocation.setSubsystem(subsystem);
    if (clusterAlgorithm != null)
    {
      // Only calls of a clustered object carry the algorithm and the known servers.
      invocation.setClusterAlgorithm(clusterAlgorithm);
      invocation.getKnownServices().addAll(availableServers);
    }
    try {
      if (local)
        return LocalInvocationProxyImpl.getInstance().invoke(invocation);
      return invokeRemote(invocation);
    } catch (RuntimeException e) {
      throw e;
    } catch (Error e) {
      throw e;
    } catch (Throwable t) {
      // RMI wraps a RemoteException the server threw in a ServerException
      if (t instanceof ServerException && ((ServerException) t).detail != null)
        t = ((ServerException) t).detail;
      // A checked exception the interface method declares is rethrown as it is.
      Class[] declared = method.getExceptionTypes();
      for (int i = 0; i < declared.length; i++)
      {
        if (declared[i].isInstance(t))
          throw t;
      }
      // An undeclared checked exception becomes an EJBException for a local view and a
      // RemoteException for a remote one.
      if (local)
        throw new EJBException((Exception) t);
      throw new RemoteException(t.toString(), t);
    }
  }

  /**
   * Calls the first available server, the primary; one that refuses the connection is dropped and
   * the buddy, which holds the state of the last call, becomes the primary.
   */
  private Object invokeRemote(EJBInvocation invocation) throws Exception
  {
    // Only a ConnectException leads to another try, and only under a StatefulBuddyAlgorithm that
    // has a secondary. Every other failure goes straight to the caller.
    while (true)
    {
      try {
        // The first entry of availableServers is the server called.
        return ((RMIBrokerRemote) availableServers.get(0)).invoke(invocation);
      } catch (ConnectException e) {
        if (!(clusterAlgorithm instanceof StatefulBuddyAlgorithm) || ((StatefulBuddyAlgorithm) clusterAlgorithm).secondary == null)
          throw e;
        StatefulBuddyAlgorithm buddies = (StatefulBuddyAlgorithm) clusterAlgorithm;
        // The failed primary leaves both the proxy's servers and the invocation's services, so
        // neither this retry nor later calls go to it.
        availableServers.remove(buddies.primary);
        invocation.removeService(buddies.primary);
        buddies.primary = buddies.secondary;
        // The next secondary comes from the servers left. If none is given back, the next refused
        // connection is thrown.
        buddies.secondary = buddies.getBuddy(availableServers, buddies.primary);
      }
    }
  }
}
