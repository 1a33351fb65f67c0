package jrun.ejb;

import jrun.j2ee.J2EEModuleMBean;

/**
 * Management view of a container's interceptor chain. Interceptors are added by class name.
 */
public interface ContainerMBean extends J2EEModuleMBean
{
  /**
   * Add new interceptor to container's interceptor chain. 
   * @param classname String
   */ 
  public void addInterceptor(String classname) throws Exception;
  
  /**
   * Get the class name of the root interceptor.
   * <p>All the invocation's on the Container go through the root interceptor.</p>
   */
  public String getFirstInterceptorClass();
  
}
