package jrun.ejb.interceptors;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.Instance;
import jrun.ejb.InstancePool;
import jrun.ejb.MessageDrivenInstanceFactory;

/**
 * Gives each message of a message-driven bean an instance from the pool, or a new one, and pools
 * it again after onMessage; an instance that ended in a system exception is dropped
 * (EJB 2.0, 15.4.4).
 */
public class MessageDrivenInstanceInterceptor extends AbstractInterceptor
    implements MessageDrivenInstanceInterceptorMBean
{
  public MessageDrivenInstanceInterceptor(EJBContainer container)
  {
    super(container);
    setName("MessageDrivenInstanceInterceptor");
  }

  public Object invokeObjectMethod(EJBInvocation invocation) throws Exception
  {
    InstancePool pool = container.getInstancePool();
    Instance instance = pool.get();
    // An empty pool means a new instance; invokeOnPooledInstance pools it afterwards unless it is
    // discarded.
    if (instance == null)
      instance = MessageDrivenInstanceFactory.createInstance(container);
    return invokeOnPooledInstance(invocation, instance);
  }
}
