/*
 * One link in a doubly linked chain of interceptors bound to a container; each link handles home
 * and object method invocations and can reach its neighbours.
 */
package jrun.ejb;

import jrun.ejb.metadata.EJBMetaData;

public interface Interceptor extends InterceptorMBean
{
    public EJBContainer getContainer();        
    public void setNext(Interceptor next);
    public Interceptor getNext();
    public void setPrevious(Interceptor prev);
    public Interceptor getPrevious();
    public EJBMetaData getEJBMetaData();
    
    public Object invokeHomeMethod(EJBInvocation invocation) throws Exception;
    public Object invokeObjectMethod(EJBInvocation invocation) throws Exception;
}
