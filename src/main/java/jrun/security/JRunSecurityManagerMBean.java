package jrun.security;

import solberel.kernel.ServiceMBean;

/**
 * The server's security manager service.
 */
public interface JRunSecurityManagerMBean extends ServiceMBean {

  /**
   * Lets MBean clients reach the service object itself, not only its management operations.
   */
  public JRunSecurityManager getJRunSecurityManager();
}
