package jrun.jms.core.threads;

import jrun.jms.core.util.JMSServiceAdapterMBean;

/**
 * This interface represents the management interface for the
 * ThreadPoolManagerService MBean
 */
public interface ThreadPoolManagerServiceMBean
    extends JMSServiceAdapterMBean {

}
