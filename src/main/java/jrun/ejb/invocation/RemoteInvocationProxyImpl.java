package jrun.ejb.invocation;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBContainerInvocation;
import jrun.ejb.EJBInvocation;
import jrun.ejb.StatefulSessionContainer;

import solberel.rmi.Invocation;
import solberel.rmi.Invoker;

/**
 * Calls from other VMs, the EJB system (1) of an RMI broker: resolves each invocation with the
 * class loader of the container it names and hands it to that container. As the cluster system
 * (2) it takes the state of a stateful bean from the cluster's other servers, or, for a discovery,
 * answers whether it serves that stateful container.
 */
public class RemoteInvocationProxyImpl extends LocalInvocationProxyImpl implements Invoker
{
  public Object invoke(Invocation invocation) throws Exception
  {
    if (invocation instanceof EJBContainerInvocation)
    {
      EJBContainerInvocation inv = (EJBContainerInvocation) invocation;
      Object container;
      // Read under the same lock as addContainer and removeContainer.
      synchronized (this)
      {
        container = containers.get(inv.getSubsystem());
      }
      // A discovery only asks whether a stateful container has this name here. An unknown name
      // answers false, since null is no instance.
      if (inv.isDiscovery())
        return Boolean.valueOf(container instanceof StatefulSessionContainer);
      ((StatefulSessionContainer) container).clusterState(inv);
      return null;
    }
    EJBInvocation ejbInvocation = (EJBInvocation) invocation;
    EJBContainer container = getContainer(ejbInvocation);
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    try {
      // Resolving and calling under the container's loader lets the bean jar's classes load.
      // finally restores the caller's loader on every outcome.
      Thread.currentThread().setContextClassLoader(container.getClassLoader());
      ejbInvocation.resolve(container.getClassLoader());
      // Calls the inherited invoke(EJBInvocation) overload, chosen by the static type; this is not
      // a recursion.
      return invoke(ejbInvocation);
    } finally {
      Thread.currentThread().setContextClassLoader(loader);
    }
  }
}
