/*
 * Declares the JRun JMS service partition; all of its behaviour comes from
 * ConfigurableServicePartition.
 */
package jrun.jms;

import solberel.kernel.ConfigurableServicePartition;

public class JRunJMS extends ConfigurableServicePartition implements JRunJMSMBean
{

}
