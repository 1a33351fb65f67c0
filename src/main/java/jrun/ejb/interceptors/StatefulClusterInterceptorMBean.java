/*
 * Management interface for StatefulClusterInterceptor; its OBJECT_NAME equals the name that class
 * passes to setName.
 */
package jrun.ejb.interceptors;

import jrun.ejb.InterceptorMBean;

public interface StatefulClusterInterceptorMBean
    extends InterceptorMBean
{
    String OBJECT_NAME = "EJB Stateful Cluster Interceptor";
}
