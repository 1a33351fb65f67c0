package solberel.cluster;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;

import solberel.kernel.ServiceAdapter;

/**
 * ClusterManager tells whether this server process runs as a member of a cluster: the process is
 * one while the service, declared in the server's jrun.xml, lives. Its Servers attribute names the
 * naming addresses (host:port, comma-separated) of the cluster's other servers; their RMI brokers
 * ("service/JRunRMIBroker" there) are asked with a discovery invocation whether they serve a
 * subsystem.
 */
public class ClusterManager extends ServiceAdapter implements ClusterManagerMBean
{
    /**
     * Static and process-wide: true from init until destroy, and readable from anywhere without
     * the service.
     */
    public static boolean PROCESS_CLUSTERED = false;

    /**
     * Static so that the static getServices can reach the members without an instance.
     */
    private static String[] members = new String[0];
    private String servers = "";

    public String getServers()
    {
        return servers;
    }

    public void setServers(String servers)
    {
        this.servers = servers;
    }

    public void init() throws Exception
    {
        List list = new ArrayList();
        // The separators are comma, space, tab and newline, and empty tokens drop out, so "a:1,,
        // b:2" gives two members and an empty Servers gives none.
        for (StringTokenizer t = new StringTokenizer(servers, ", \t\n"); t.hasMoreTokens();)
            list.add(t.nextToken());
        members = (String[]) list.toArray(new String[list.size()]);
        PROCESS_CLUSTERED = true;
        super.init();
    }

    public void destroy() throws Exception
    {
        PROCESS_CLUSTERED = false;
        members = new String[0];
        super.destroy();
    }

    /**
     * The services of the cluster's other servers that answer the discovery invocation with true;
     * a server that cannot be reached is left out.
     */
    public static List getServices(Object discovery)
    {
        List found = new ArrayList();
        for (int i = 0; i < members.length; i++)
        {
            try {
                // A fresh context for each member, pointed at that member's own naming provider.
                Hashtable env = new Hashtable();
                env.put(Context.INITIAL_CONTEXT_FACTORY, "jrun.naming.JRunContextFactory");
                env.put(Context.PROVIDER_URL, members[i]);
                ClusterableService service = (ClusterableService) new InitialContext(env).lookup("service/JRunRMIBroker");
                if (Boolean.TRUE.equals(service.invoke(discovery)))
                    found.add(service);
            } catch (Exception e) {
                // A failure is only logged at debug level, and the loop goes on with the next
                // member.
                solberel.logger.LoggerService.createDefaultLogger().logDebug("ClusterManager.getServices " + members[i], e);
            }
        }
        return found;
    }
}
