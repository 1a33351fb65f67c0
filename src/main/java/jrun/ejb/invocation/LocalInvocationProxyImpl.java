/*
 * Routes calls made in this VM. Containers register under their names in one shared map, guarded
 * by the instance's lock. invoke looks up the invocation's subsystem there, brackets the call with
 * enter and exit, and sends home calls to the container's home-method entry and all others to its
 * object-method entry.
 */
package jrun.ejb.invocation;

import java.rmi.NoSuchObjectException;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.NoSuchObjectLocalException;

import jrun.ejb.ClientInvokableContainer;
import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;

import solberel.util.RB;

/**
 * Calls from this VM: hands each invocation to the container it names.
 */
public class LocalInvocationProxyImpl implements InvocationProxy
{
  private static LocalInvocationProxyImpl instance = new LocalInvocationProxyImpl();

  protected Map containers = new HashMap();

  public static LocalInvocationProxyImpl getInstance()
  {
    return instance;
  }

  public synchronized void addContainer(EJBContainer container)
  {
    containers.put(container.getName(), container);
  }

  public synchronized void removeContainer(EJBContainer container)
  {
    // A container is removed only if it is the one registered, so a container already replaced
    // under the same name stays.
    if (containers.get(container.getName()) == container)
      containers.remove(container.getName());
  }

  protected synchronized EJBContainer getContainer(EJBInvocation invocation) throws Exception
  {
    EJBContainer container = (EJBContainer) containers.get(invocation.getSubsystem());
    if (container == null)
    {
      String message = RB.getString(this, "InvocationProxy.NoContainer", invocation.getSubsystem());
      if (invocation.isLocal())
        throw new NoSuchObjectLocalException(message);
      throw new NoSuchObjectException(message);
    }
    return container;
  }

  public Object invoke(EJBInvocation invocation) throws Exception
  {
    EJBContainer container = getContainer(invocation);
    invocation.enter();
    try {
      if (invocation.isHome())
        return ((ClientInvokableContainer) container).invokeHomeMethod(invocation);
      return container.invokeObjectMethod(invocation);
    } finally {
      // exit runs even when the container throws.
      invocation.exit();
    }
  }
}
