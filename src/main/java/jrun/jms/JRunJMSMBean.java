/*
 * Management interface of JRunJMS; OBJECT_NAME leaves the JMX domain before the colon empty.
 */
package jrun.jms;

import solberel.kernel.ConfigurableServicePartitionMBean;

public interface JRunJMSMBean extends ConfigurableServicePartitionMBean
{
    public static final String OBJECT_NAME = ":service=JRunJMS";
}
