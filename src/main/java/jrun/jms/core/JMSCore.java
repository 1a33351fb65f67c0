/*
 * The JMS core contract: the core MBean plus a server-suspend call, which JMSCoreService leaves
 * empty.
 */
package jrun.jms.core;

import javax.jms.JMSException;

public interface JMSCore extends JMSCoreServiceMBean {
  public void suspendSever() throws JMSException;
}
