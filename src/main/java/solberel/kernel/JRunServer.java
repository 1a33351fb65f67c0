package solberel.kernel;

import javax.management.ObjectName;

/**
 * The running server as a service: the root partition of the services of its jrun.xml, which it
 * registers in the MBeanServer's default domain, and the holder of the server's root directory.
 */
public class JRunServer extends ServicePartition implements JRunServerMBean {

  private String serverRootDirectory;

  public JRunServer(String serverRootDirectory) {
    this.serverRootDirectory = serverRootDirectory;
    setName("JRunServer");
  }

  public String getServerRootDirectory() {
    return serverRootDirectory;
  }

  public void addService(Service service) throws Exception {
    // Children of the server register in the MBeanServer's default domain itself, not in a
    // "<domain>.JRunServer" domain as a plain partition would place them.
    addService(service, new ObjectName(getServer().getDefaultDomain(), "service", service.getName()));
  }
}
