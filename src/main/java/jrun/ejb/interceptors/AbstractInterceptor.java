package jrun.ejb.interceptors;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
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

  public Object invokeHomeMethod(EJBInvocation invocation) throws Exception
  {
    return next.invokeHomeMethod(invocation);
  }

  public Object invokeObjectMethod(EJBInvocation invocation) throws Exception
  {
    return next.invokeObjectMethod(invocation);
  }
}
