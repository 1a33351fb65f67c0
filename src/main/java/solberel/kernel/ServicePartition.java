package solberel.kernel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.management.ObjectName;

import solberel.util.RB;

/**
 * A service holding child services. A child is registered in the domain "&lt;domain&gt;.&lt;name&gt;" of
 * this partition (just "&lt;name&gt;" when this partition is in the default domain); init and start
 * run on the partition, then on its children in the order they were added; stop and destroy run
 * on the children in reverse order, then on the partition.
 */
public class ServicePartition extends ServiceAdapter implements ServicePartitionMBean {

  /**
   * Children in the order they were added. Init and start walk it forward; stop and destroy walk
   * it backward.
   */
  protected List services = new ArrayList();

  /** Registers the child under this partition's child domain and links it, without init. */
  public void addService(Service service) throws Exception {
    // For example, partition "web" in domain "app" puts its children in "app.web"; in the default
    // domain they go in just "web".
    String domain = "DefaultDomain".equals(getDomainName()) ? getName() : getDomainName() + "." + getName();
    addService(service, new ObjectName(domain, "service", service.getName()));
  }

  public void addService(Service service, ObjectName objectName) throws Exception {
    // Without an MBeanServer the child is not registered and only records its domain.
    if (getServer() != null)
      register(getServer(), service, objectName);
    else if (service instanceof ServiceAdapter)
      ((ServiceAdapter) service).setDomainName(objectName.getDomain());
    // Not checked for duplicates, so a child added twice runs each step twice.
    services.add(service);
  }

  public Iterator getServices() {
    return services.iterator();
  }

  public void init() throws Exception {
    super.init();
    // A child that throws ends the loop: later children are skipped and the exception reaches the
    // caller.
    for (int i = 0; i < services.size(); i++) {
      Service service = (Service) services.get(i);
      service.init();
      logStep("init", service);
    }
  }

  public void start() throws Exception {
    super.start();
    for (int i = 0; i < services.size(); i++) {
      Service service = (Service) services.get(i);
      service.start();
      logStep("start", service);
    }
  }

  public void stop() throws Exception {
    // Runs in the reverse of start order: the last child added stops first.
    for (int i = services.size() - 1; i >= 0; i--) {
      Service service = (Service) services.get(i);
      service.stop();
      logStep("stop", service);
    }
    super.stop();
  }

  public void destroy() throws Exception {
    for (int i = services.size() - 1; i >= 0; i--) {
      Service service = (Service) services.get(i);
      service.destroy();
      logStep("destroy", service);
    }
    super.destroy();
  }

  private void logStep(String step, Service service) {
    // The message key is "ServicePartition.<step>", with the child's name as its argument.
    getLogger().logInfo(RB.getString(this, "ServicePartition." + step, service.getName()));
  }
}
