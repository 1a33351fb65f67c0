package solberel.kernel;

/**
 * A partition whose child services are declared in the server's jrun.xml, as &lt;service&gt;
 * elements nested in the partition's own; the kernel creates them and adds them here.
 */
public class ConfigurableServicePartition extends ServicePartition implements ConfigurableServicePartitionMBean {
}
