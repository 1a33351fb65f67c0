package solberel.kernel;

/**
 * Management interface of a service partition.
 */
public interface ServicePartitionMBean extends ServiceMBean {
}
