package jrun.ejb.interceptors;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.Instance;
import jrun.ejb.InstancePool;
import jrun.ejb.StatelessSessionContainer;
import jrun.ejb.StatelessSessionInstanceFactory;
import jrun.security.SimplePrincipal;

/**
 * Gives each object method call of a stateless session bean an instance from the pool, or a new
 * one, and pools it again after the call; an instance that ended in a system exception is
 * dropped (EJB 2.0, 18.3.1).
 */
public class StatelessSessionInstanceInterceptor extends AbstractInterceptor
    implements StatelessSessionInstanceInterceptorMBean
{
  public StatelessSessionInstanceInterceptor(EJBContainer container)
  {
    super(container);
    setName("StatelessSessionInstanceInterceptor");
  }

  public Object invokeObjectMethod(EJBInvocation invocation) throws Exception
  {
    // null when the invocation has no security context.
    SimplePrincipal caller = invocation.getSecurityContext() == null ? null
        : invocation.getSecurityContext().getCallerPrincipal();
    InstancePool pool = container.getInstancePool();
    Instance instance = pool.get();
    if (instance == null)
      instance = StatelessSessionInstanceFactory.createInstance(invocation, (StatelessSessionContainer) container, caller);
    // Set on pooled instances too, since invokeOnPooledInstance clears the principal before
    // pooling.
    instance.setPrincipal(caller);
    return invokeOnPooledInstance(invocation, instance);
  }
}
