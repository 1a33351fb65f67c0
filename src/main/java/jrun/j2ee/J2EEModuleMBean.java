package jrun.j2ee;

import solberel.kernel.ServiceMBean;

/**
 * Management view of a deployed module service (an EJB container, a web application).
 */
public interface J2EEModuleMBean extends ServiceMBean
{
  /** Where the module was deployed from. */
  public String getDeploymentOrigin();
}
