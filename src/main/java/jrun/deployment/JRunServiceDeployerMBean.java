package jrun.deployment;

import solberel.kernel.ServiceMBean;

/**
 * Management view of the deployer: where it looks and which factories it asks.
 */
public interface JRunServiceDeployerMBean extends ServiceMBean
{
  public String getDeployDirectory();

  public void setDeployDirectory(String deployDirectory);

  public String getFactories();

  /**
   * Names are separated by commas and trimmed at the ends, so a name may contain spaces.
   */
  public void setFactories(String factories);
}
