package jrun.ejb;

import java.lang.reflect.Proxy;
import java.util.List;

import jrun.ejb.invocation.ClientInvocationHandlerImpl;
import jrun.ejb.metadata.ClientInvokableMetaData;

import solberel.cluster.ClusterManager;
import solberel.cluster.ClusterableService;
import solberel.cluster.StatefulBuddyAlgorithm;

/**
 * Makes the homes and component objects of a bean as dynamic proxies of its interfaces. A remote
 * object of a stateful bean declared cluster-object in a clustered process also knows the servers
 * of the cluster that serve the bean, found by a discovery invocation; the first other one is its
 * buddy.
 */
public class EJBProxyFactory
{
  /** An EJBObject (or EJBLocalObject when local) of the instance of that id. */
  public static Object createInstanceProxy(EJBContainer container, Object id, Object securityID, boolean local)
  {
    ClientInvokableContainer c = (ClientInvokableContainer) container;
    Class type = local ? c.getLocalClass() : c.getRemoteClass();
    // The handler is given this list; discovered servers are later added to the same list.
    List servers = c.getAvailableServers();
    ClientInvocationHandlerImpl handler = new ClientInvocationHandlerImpl(c.getName(), id, securityID, local, false, servers);
    handler.setIorDescriptors(((ClientInvokableMetaData) c.getEJBMetaData()).getEjbIORDescriptors());
    if (!local && ClusterManager.PROCESS_CLUSTERED && c instanceof StatefulSessionContainer && c.getEJBMetaData().isClusterObject())
    {
      EJBContainerInvocation discovery = new EJBContainerInvocation();
      discovery.setDiscovery(true);
      discovery.setSubsystem(c.getName());
      servers.addAll(ClusterManager.getServices(discovery));
      // The first server is the primary, so the list must not be empty; the secondary is its buddy
      // within the list.
      StatefulBuddyAlgorithm buddies = new StatefulBuddyAlgorithm(c.getName(), (ClusterableService) servers.get(0));
      buddies.secondary = buddies.getBuddy(servers, buddies.primary);
      handler.setClusterAlgorithm(buddies);
    }
    // a CMP 2.0 entity's object also takes the calls of its relationship collections
    Class[] types = c instanceof CMP20EntityContainer ? new Class[] {type, EntityCollectionInterface.class} : new Class[] {type};
    // The proxy class is defined in the container's loader, so the bean's interfaces resolve
    // there.
    return Proxy.newProxyInstance(c.getClassLoader(), types, handler);
  }

  /** The EJBHome (or EJBLocalHome when local) of the container. */
  public static Object createHomeProxy(ClientInvokableContainer c, boolean local)
  {
    Class type = local ? c.getLocalHomeClass() : c.getHomeClass();
    // A home proxy has no id or security id; true marks it as a home.
    ClientInvocationHandlerImpl handler = new ClientInvocationHandlerImpl(c.getName(), null, null, local, true, c.getAvailableServers());
    handler.setIorDescriptors(((ClientInvokableMetaData) c.getEJBMetaData()).getEjbIORDescriptors());
    return Proxy.newProxyInstance(c.getClassLoader(), new Class[] {type}, handler);
  }
}
