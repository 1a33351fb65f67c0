package jrun.ejb.interceptors;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.NoSuchObjectLocalException;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.Instance;
import jrun.ejb.NotPassivatedException;
import jrun.ejb.StatefulSessionContainer;
import jrun.ejb.StatefulSessionInstance;

import solberel.util.RB;

/**
 * Finds the instance of a stateful session bean's object method call in the cache, activating
 * it when it was passivated; an instance removed or timed out is no such object. Calls to one
 * instance are not run at once (EJB 2.0, 7.5.6), and each call starts its timeout anew.
 */
public class StatefulSessionInstanceInterceptor extends AbstractInterceptor
    implements StatefulSessionInstanceInterceptorMBean
{
  public StatefulSessionInstanceInterceptor(EJBContainer container)
  {
    super(container);
    setName("StatefulSessionInstanceInterceptor");
  }

  public Object invokeObjectMethod(EJBInvocation invocation) throws Exception
  {
    StatefulSessionContainer c = (StatefulSessionContainer) container;
    Object id = invocation.getID();
    Instance instance;
    // Lookup, activation and the lock check are done under the cache's monitor, so two calls
    // cannot both lock one instance.
    synchronized (c.getInstanceCache())
    {
      instance = c.getInstanceCache().get(id);
      if (instance == null)
      {
        try {
          instance = c.getStatefulSessionPersistenceManager().activate(id);
        } catch (NotPassivatedException npe) {
          if (invocation.isLocal())
            throw new NoSuchObjectLocalException(npe.getMessage());
          throw new NoSuchObjectException(npe.getMessage());
        }
        // The activated instance is cached so later calls find it without activating it again.
        c.getInstanceCache().insert(id, instance);
      }
      // A concurrent call fails at once rather than waiting for the instance.
      if (instance.isLocked())
      {
        String message = RB.getString(this, "StatefulSessionInstanceInterceptor.ConcurrentCall", c.getName());
        if (invocation.isLocal())
          throw new EJBException(message);
        throw new RemoteException(message);
      }
      instance.lock();
    }
    // Without a security context the instance keeps its previous principal.
    if (invocation.getSecurityContext() != null)
      instance.setPrincipal(invocation.getSecurityContext().getCallerPrincipal());
    invocation.setInstance(instance);
    try {
      return getNext().invokeObjectMethod(invocation);
    } finally {
      synchronized (c.getInstanceCache())
      {
        // Unlocked under the same monitor that guarded the lock.
        instance.unlock();
        // The timeout restarts only if the instance is still cached; an instance removed during
        // the call is not scheduled again.
        if (c.getInstanceCache().get(id) == instance)
        {
          c.unscheduleTimeout((StatefulSessionInstance) instance);
          c.scheduleTimeout((StatefulSessionInstance) instance);
        }
      }
    }
  }
}
