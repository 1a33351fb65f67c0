/*
 * Management attributes shared by JMS adapters, on top of the service-partition contract.
 */
package jrun.jms.adapter;

import solberel.kernel.ServicePartitionMBean;

public interface JRunJMSAdapterMBean extends ServicePartitionMBean {
  static final String OBJECT_NAME = ":service=JMSAdapter";

  String getProviderName();
  String getProviderVersion();

  void setHomeDir(String homeDir);
  String getHomeDir();

  void setClassPath(String classPath);
  String getClassPath();

  String getConfigFileName();
  void setConfigFileName(String configFileName);

  /**
   * JMSCoreService reads this by name in init; when true, it purges persisted messages once every
   * core service has started.
   */
  boolean getStartupCleanup();
  void setStartupCleanup(boolean cleanup);
}
