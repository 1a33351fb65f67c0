/*
 * The management view of an interceptor, giving its container's name and its neighbours' names.
 */
package jrun.ejb;

import solberel.kernel.ServiceMBean;

public interface InterceptorMBean extends ServiceMBean
{
    public String getContainerName();
        
    public String getNextInterceptorName();
    public String getPreviousInterceptorName();
}
