package jrun.ejb;

import java.rmi.RemoteException;

/**
 * Management view of an EJB container: its names and the writing back of its descriptors.
 */
public interface EJBContainerMBean extends ContainerMBean
{
  public String getJNDIName();

  public void setJNDIName(String jndiName);

  public String getDisplayName();

  public String getDescription();

  public String getEJBModuleName();

  /**
   * Both persist methods report failures to the management caller as RemoteException.
   */
  public void persistEJBXML() throws RemoteException;

  public void persistJRunEJBXML() throws RemoteException;
}
