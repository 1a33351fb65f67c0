package jrun.ejb.invocation;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;

import solberel.rmi.Invocation;
import solberel.rmi.Invoker;

/**
 * Calls from other VMs, the EJB system (1) of an RMI broker: resolves each invocation with the
 * class loader of the container it names and hands it to that container.
 */
public class RemoteInvocationProxyImpl extends LocalInvocationProxyImpl implements Invoker
{
  public Object invoke(Invocation invocation) throws Exception
  {
    EJBInvocation ejbInvocation = (EJBInvocation) invocation;
    EJBContainer container = getContainer(ejbInvocation);
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader(container.getClassLoader());
      ejbInvocation.resolve(container.getClassLoader());
      return invoke(ejbInvocation);
    } finally {
      Thread.currentThread().setContextClassLoader(loader);
    }
  }
}
