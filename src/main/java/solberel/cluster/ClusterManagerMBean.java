package solberel.cluster;

import solberel.kernel.ServiceMBean;

/**
 * Management view of the ClusterManager: the naming addresses of the cluster's other servers.
 */
public interface ClusterManagerMBean extends ServiceMBean
{
    /**
     * This value is read at init, so a later change waits for the next init.
     */
    public String getServers();

    public void setServers(String servers);
}
