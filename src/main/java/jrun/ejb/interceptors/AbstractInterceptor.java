package jrun.ejb.interceptors;

import java.rmi.RemoteException;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.Instance;
import jrun.ejb.Interceptor;
import jrun.ejb.metadata.EJBMetaData;

import solberel.kernel.ServiceAdapter;

/**
 * Base of the interceptors: a link of a container's chain that passes each call to the next.
 */
public abstract class AbstractInterceptor extends ServiceAdapter implements Interceptor
{
  protected EJBContainer container;
  private Interceptor next;
  private Interceptor previous;

  public AbstractInterceptor(EJBContainer container)
  {
    this.container = container;
  }

  public EJBContainer getContainer()
  {
    return container;
  }

  public EJBMetaData getEJBMetaData()
  {
    return container.getEJBMetaData();
  }

  public Interceptor getNext()
  {
    return next;
  }

  public void setNext(Interceptor next)
  {
    this.next = next;
  }

  public Interceptor getPrevious()
  {
    return previous;
  }

  public void setPrevious(Interceptor previous)
  {
    this.previous = previous;
  }

  public String getContainerName()
  {
    return container.getName();
  }

  public String getNextInterceptorName()
  {
    return next == null ? null : next.getName();
  }

  public String getPreviousInterceptorName()
  {
    return previous == null ? null : previous.getName();
  }

  /**
   * next is null in the last link of a chain, so that link must override both invoke methods.
   */
  public Object invokeHomeMethod(EJBInvocation invocation) throws Exception
  {
    return next.invokeHomeMethod(invocation);
  }

  public Object invokeObjectMethod(EJBInvocation invocation) throws Exception
  {
    return next.invokeObjectMethod(invocation);
  }

  /**
   * Runs the rest of the chain on an instance of the container's pool and pools it again, without
   * its caller, after the call; an instance whose call ended in a system exception is dropped.
   */
  protected Object invokeOnPooledInstance(EJBInvocation invocation, Instance instance) throws Exception
  {
    // The instance is marked in use and attached to the invocation before the rest of the chain
    // runs.
    instance.setInUse(true);
    invocation.setInstance(instance);
    boolean discard = false;
    try {
      return getNext().invokeObjectMethod(invocation);
    } catch (RuntimeException e) {
      discard = true;
      throw e;
    } catch (RemoteException e) {
      discard = true;
      throw e;
    } catch (Error e) {
      discard = true;
      throw e;
    } finally {
      instance.setInUse(false);
      // The caller's principal is cleared so the next user of the pooled instance does not see it.
      instance.setPrincipal(null);
      if (!discard)
        container.getInstancePool().pool(instance);
    }
  }
}
