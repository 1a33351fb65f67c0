package jrun.ejb;

import java.net.URL;
import java.util.Collection;

import jrun.deployment.DeploymentException;
import jrun.j2ee.J2EEModuleFactoryMBean;

import solberel.kernel.ServicePartition;

/**
 * Management view of the EJB container factory: deploys an EJB jar into one container per bean,
 * and carries the IIOP switch.
 */
public interface EJBContainerFactoryMBean extends J2EEModuleFactoryMBean
{
  /**
   * Deploys the jar and returns its containers, one per bean.
   */
  public Collection create(URL jar, String deployment, String app) throws DeploymentException;

  public Collection create(URL jarUrl, String deployString, String ejbModuleName, ServicePartition parentService, URL altDDURL)
      throws DeploymentException;

  public boolean isIIOP();

  public void setIIOP(boolean value);
}
