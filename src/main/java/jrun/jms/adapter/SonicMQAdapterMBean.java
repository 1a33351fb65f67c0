/*
 * Adds a broker host, a port and an auto-start flag to the common adapter attributes; the port is
 * held as a string.
 */
package jrun.jms.adapter;

public interface SonicMQAdapterMBean extends JRunJMSAdapterMBean {
  static final String OBJECT_NAME = ":service=JMSAdapter";

  String getHost();
  void setHost(String host);

  void setPort(String port);
  String getPort();

  boolean getAutoStart();
  void setAutoStart(boolean autoStart);
}
