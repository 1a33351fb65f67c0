/*
 * Management interface for the invoker interceptor, with "InstanceInvoker" as its OBJECT_NAME
 * constant.
 */
package jrun.ejb.interceptors;

import jrun.ejb.InterceptorMBean;

public interface InvokerInterceptorMBean
    extends InterceptorMBean
{
    String OBJECT_NAME = "InstanceInvoker";
}
