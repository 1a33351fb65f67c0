package jrun.ejb.interceptors;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;

/**
 * This class gathers timing metrics for a method.
 */
public class MetricsInterceptor
    extends AbstractInterceptor
    implements MetricsInterceptorMBean
{

    public MetricsInterceptor(EJBContainer container)
    {
        super(container);
        // Matches MetricsInterceptorMBean.OBJECT_NAME.
        setName("MetricsInterceptor");
    }

    /**
     * Invoke a home method.
     *
     * @param ctx               The invocation to be processed.
     */
    public Object invokeHomeMethod(final EJBInvocation ctx)
            throws Exception
    {
        // Counted before the call, so invocations that throw are counted too.
        container.incrementMethodCount();
        long startTime = System.currentTimeMillis();

        try
        {
            return getNext().invokeHomeMethod(ctx);
        }
        finally
        {
            // Measured in finally so failed calls still report a duration; wall-clock millis can
            // go negative if the clock is set back.
            long elapsed = System.currentTimeMillis() - startTime;
            // Cast truncates durations above Integer.MAX_VALUE milliseconds (about 24.8 days).
            container.updateMethodDuration((int) elapsed);
        }            
    }

    /**
     * Invoke a object method.
     *
     * @param ctx               The invocation to be processed.
     */
    public Object invokeObjectMethod(final EJBInvocation ctx)
            throws Exception
    {
        container.incrementMethodCount();
        long startTime = System.currentTimeMillis();
        try
        {
            return getNext().invokeObjectMethod(ctx);
        }
        finally
        {
            // Same timing rule as home methods: recorded whether the call returns or throws.
            long elapsed = System.currentTimeMillis() - startTime;
            container.updateMethodDuration((int) elapsed);
        }            
    }

}
