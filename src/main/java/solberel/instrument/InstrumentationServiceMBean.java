package solberel.instrument;

import solberel.kernel.ConfigurableServicePartitionMBean;

/**
 * InstrumentationService MBean.
 *
 */
public interface InstrumentationServiceMBean extends ConfigurableServicePartitionMBean, Instrumentor {
}
