/*
 * Maps the called method through the container's home or object method map and invokes the target
 * it finds. A target declared by the container's own class runs on the container with the
 * invocation as its only argument. Any other target runs on the instance's bean with the call's
 * arguments, under the container's class loader. The instance's operation and the thread's loader
 * are put back afterwards.
 */
package jrun.ejb.interceptors;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.ejb.EJBException;

import jrun.ejb.ClientInvokableContainer;
import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.Instance;

import solberel.util.RB;

/**
 * The last link of every chain: calls the method the container mapped the called one to, a
 * method of the container itself (home methods, EJBObject methods) or the bean's. A bean's
 * runtime exception reaches a local caller as an EJBException and a remote one as a
 * RemoteException.
 */
public class InvokerInterceptor extends AbstractInterceptor implements InvokerInterceptorMBean
{
  public InvokerInterceptor(EJBContainer container)
  {
    super(container);
    setName("InstanceInvoker");
  }

  public Object invokeHomeMethod(EJBInvocation invocation) throws Exception
  {
    // Home calls need a container implementing ClientInvokableContainer for its home method map.
    Method target = (Method) ((ClientInvokableContainer) container).getHomeMethodMap().get(invocation.getMethod());
    return invoke(invocation, target);
  }

  public Object invokeObjectMethod(EJBInvocation invocation) throws Exception
  {
    Method target = (Method) container.getObjectMethodMap().get(invocation.getMethod());
    return invoke(invocation, target);
  }

  private Object invoke(EJBInvocation invocation, Method target) throws Exception
  {
    if (target == null)
    {
      String message = RB.getString(this, "InvokerInterceptor.MethodNotMapped", invocation.getMethodName());
      if (invocation.isLocal())
        throw new EJBException(message);
      throw new RemoteException(message);
    }
    // Container methods take the whole invocation, not its arguments.
    if (target.getDeclaringClass().isInstance(container))
    {
      try {
        return target.invoke(container, new Object[] {invocation});
      } catch (InvocationTargetException ite) {
        throw unwrap(ite, invocation);
      }
    }
    Instance instance = invocation.getInstance();
    // Saved so the finally block can put back the instance's state from before this call.
    int operation = instance.getOperation();
    byte transactionType = instance.getTransactionType();
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    try {
      // Marks operation 3 with the target's transaction type, looked up by name, parameter types
      // and whether the call is remote.
      instance.setOperation(3, container.getEJBMetaData().getMethodTransactionType(target.getName(),
          target.getParameterTypes(), !invocation.isLocal()));
      Thread.currentThread().setContextClassLoader(container.getClassLoader());
      return target.invoke(instance.getEnterpriseBean(), invocation.getArgs());
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getTargetException();
      if (t instanceof RuntimeException)
      {
        if (!invocation.isLocal())
          throw new RemoteException(t.toString(), t);
        // The cast holds because t is a RuntimeException; an EJBException is thrown unchanged.
        throw t instanceof EJBException ? (EJBException) t : new EJBException((Exception) t);
      }
      throw unwrap(ite, invocation);
    } finally {
      // Restored even when the bean throws.
      Thread.currentThread().setContextClassLoader(loader);
      instance.setOperation(operation, transactionType);
    }
  }

  private static Exception unwrap(InvocationTargetException ite, EJBInvocation invocation)
  {
    Throwable t = ite.getTargetException();
    // Errors are thrown at once; checked exceptions are returned for the caller to throw
    // unchanged.
    if (t instanceof Error)
      throw (Error) t;
    return (Exception) t;
  }
}
