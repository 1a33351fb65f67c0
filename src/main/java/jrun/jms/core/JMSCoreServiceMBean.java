/*
 * Management interface of the JMS core service; it adds nothing beyond the service-partition
 * contract.
 */
package jrun.jms.core;

import solberel.kernel.ServicePartitionMBean;

public interface JMSCoreServiceMBean extends ServicePartitionMBean {
}
