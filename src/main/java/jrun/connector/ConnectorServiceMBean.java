package jrun.connector;

import solberel.kernel.ServiceMBean;

/**
 * Management interface of ConnectorService.
 */
public interface ConnectorServiceMBean extends ServiceMBean
{
  /** Where the resource adapters are found; a relative path is taken from the server root. */
  public String getDeployDirectory();

  /**
   * Read only when the service starts. A change takes effect at the next start.
   */
  public void setDeployDirectory(String dir);

  /** The connection manager of the factory bound at that JNDI name, or null. */
  public ConnectionManagerImpl getConnectionManager(String jndiName);
}
