package jrun.servlet;

import java.net.URL;
import java.util.Collection;

import jrun.deployment.DeploymentException;
import jrun.j2ee.J2EEModuleFactoryMBean;

/**
 * Management view of the web module factory: the deployment of a web application.
 */
public interface WebApplicationFactoryMBean extends J2EEModuleFactoryMBean
{
  /**
   * Same as the six-argument create with altDDURL, contextRoot and earName all null.
   */
  public Collection create(URL url, String deploymentOrigin, String webModuleName) throws DeploymentException;

  public Collection create(URL url, String deploymentOrigin, String webModuleName, URL altDDURL, String contextRoot,
      String earName) throws DeploymentException;
}
