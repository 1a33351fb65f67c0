/*
 * Times each home and object call through the rest of the chain and logs it at debug level, adding
 * the exception when one ends the call.
 */
package jrun.ejb.interceptors;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;

/**
 * A debugging link: logs each call, its time and the exception it ended with.
 */
public class LoggerInterceptor extends AbstractInterceptor implements LoggerInterceptorMBean
{
  public LoggerInterceptor(EJBContainer container)
  {
    super(container);
    setName("LoggerInterceptor");
  }

  public Object invokeHomeMethod(EJBInvocation invocation) throws Exception
  {
    return log(invocation, true);
  }

  public Object invokeObjectMethod(EJBInvocation invocation) throws Exception
  {
    return log(invocation, false);
  }

  private Object log(EJBInvocation invocation, boolean home) throws Exception
  {
    // For example, "Orders home create (remote)".
    String call = container.getName() + (home ? " home " : " ") + invocation.getMethodName()
        + (invocation.isLocal() ? " (local)" : " (remote)");
    long start = System.currentTimeMillis();
    try {
      Object result = home ? getNext().invokeHomeMethod(invocation) : getNext().invokeObjectMethod(invocation);
      getLogger().logDebug(call + ": " + (System.currentTimeMillis() - start) + " ms");
      return result;
    } catch (Exception e) {
      getLogger().logDebug(call + ": " + (System.currentTimeMillis() - start) + " ms, " + e, e);
      throw e;
    }
  }
}
