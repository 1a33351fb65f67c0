package solberel.kernel;

/**
 * Management interface of the running server, registered as the "JRunServer" service.
 */
public interface JRunServerMBean extends ServicePartitionMBean {
  /**
   * Services reach this through the MBeanServer by invoking the getter as an operation.
   */
  String getServerRootDirectory();
}
