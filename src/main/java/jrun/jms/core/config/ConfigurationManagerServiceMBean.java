package jrun.jms.core.config;

import jrun.jms.core.util.JMSServiceAdapterMBean;

/**
 * The MBean of the ConfigurationManagerService.
 */
public interface ConfigurationManagerServiceMBean extends JMSServiceAdapterMBean {

  /**
   * Sets the name of the file that holds the configuration values. The filename
   * is a simple filename and is assumed to exist within the SERVER-INF directory
   * under the server's root directory.
   */
  public void setConfig(String config) throws Exception;

}
