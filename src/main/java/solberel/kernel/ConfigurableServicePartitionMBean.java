package solberel.kernel;

/**
 * Management interface of a partition configured from jrun.xml.
 */
public interface ConfigurableServicePartitionMBean extends ServicePartitionMBean {
}
