package solberel.cluster;

/**
 * ClusterManager tells whether this server process runs as a member of a cluster. The tree holds
 * no clustering, so a process is never a member.
 */
public class ClusterManager
{
    public static boolean PROCESS_CLUSTERED = false;
}
