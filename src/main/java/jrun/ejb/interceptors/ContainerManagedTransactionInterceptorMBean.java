package jrun.ejb.interceptors;

import jrun.ejb.InterceptorMBean;

/**
 * Management view of the interceptor that applies container-managed transaction attributes.
 */
public interface ContainerManagedTransactionInterceptorMBean
    extends InterceptorMBean
{
    /**
     * Name under which this interceptor's management bean is identified.
     */
    String OBJECT_NAME = "ContainerManagedTransactionInterceptor";
}
