package jrun.ea;

import java.net.URL;
import java.util.Collection;

import jrun.deployment.DeploymentException;
import jrun.j2ee.J2EEModuleFactoryMBean;

/**
 * Management view of the enterprise application factory: the deployment of an application and
 * the names of the EJB and web module factories it hands the modules to.
 */
public interface EnterpriseApplicationFactoryMBean extends J2EEModuleFactoryMBean
{
  /**
   * Returns the services made of the modules. JRunServiceDeployer initialises and starts each one.
   * On failure, those already made are destroyed.
   */
  public Collection create(URL url, String deploymentOrigin, String name) throws DeploymentException;

  public String getEJBContainerFactoryName();

  public void setEJBContainerFactoryName(String value);

  public String getWebApplicationFactoryName();

  public void setWebApplicationFactoryName(String value);
}
