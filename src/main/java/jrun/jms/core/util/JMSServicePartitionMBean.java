/*
 * Management interface for JMSServicePartition, adding nothing beyond ServicePartitionMBean's
 * members.
 */
package jrun.jms.core.util;

import solberel.kernel.ServicePartitionMBean;

public interface JMSServicePartitionMBean extends ServicePartitionMBean {}
