/*
 * Read access to the loaded configuration, added to the MBean interface whose setConfig names the
 * file.
 */
package jrun.jms.core.config;

public interface ConfigurationManager extends ConfigurationManagerServiceMBean {
  
  public JRunJMSMetaData getConfig();
  public int getCacheSize();
  public int getTransportPort(String transport);
  
  public String getServerName();
  public String getAdminServerName();
  public String getServerURL();

}
