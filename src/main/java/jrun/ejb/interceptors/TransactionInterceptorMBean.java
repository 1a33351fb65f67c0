/*
 * Management interface for the transaction interceptor; it adds only the OBJECT_NAME constant.
 */
package jrun.ejb.interceptors;

import jrun.ejb.InterceptorMBean;

public interface TransactionInterceptorMBean
    extends InterceptorMBean
{
    String OBJECT_NAME = "TransactionInterceptor";
}
