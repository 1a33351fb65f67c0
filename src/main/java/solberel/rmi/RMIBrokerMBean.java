/*
 * Exposes the broker's Host and Port as read-write attributes, which RMIBroker reads when
 * exporting in start.
 */
package solberel.rmi;

import solberel.kernel.ServiceMBean;

/**
 * Management view of an RMIBroker.
 */
public interface RMIBrokerMBean extends ServiceMBean
{
  public int getPort();

  public void setPort(int port);

  public String getHost();

  public void setHost(String host);
}
