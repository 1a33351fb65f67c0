package solberel.kernel;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import solberel.logger.Logger;
import solberel.logger.LoggerService;

/**
 * Base of the server's services: a name and a JMX domain, a status (0 created or destroyed,
 * 1 initialised, 3 started, 5 stopped), a logger, lookup and invocation of other services through
 * the MBeanServer, and one-shot tasks on a timer shared by all services.
 */
public class ServiceAdapter implements ServiceMBean {

  static {
    // services call getters (getStatus, getServerRootDirectory, ...) as MBean operations
    if (System.getProperty("jmx.invoke.getters") == null)
      System.setProperty("jmx.invoke.getters", "true");
  }

  /**
   * Public and also set through updateStatus; this class itself only sets 0, 1, 3 and 5.
   */
  public int status;
  protected String name;
  protected String domainName = "DefaultDomain";
  protected MBeanServer server;

  /**
   * Created on first scheduling, under the lock on scheduled. It is a daemon timer, so pending
   * tasks do not keep the JVM alive.
   */
  private static Timer timer;
  /**
   * Maps each Runnable to its latest pending TimerTask. Scheduling a Runnable again replaces the
   * entry, so only that latest task can be cancelled.
   */
  private static Map scheduled = new HashMap();

  /**
   * Subclasses that call super keep these status codes.
   */
  public void init() throws Exception { status = 1; }
  public void start() throws Exception { status = 3; }
  public void stop() throws Exception { status = 5; }
  public void destroy() throws Exception { status = 0; }

  public int getStatus() { return status; }

  protected void updateStatus(int status) { this.status = status; }

  public String getName() { return name; }

  public void setName(String name) { this.name = name; }

  public String getDomainName() { return domainName; }

  public void setDomainName(String domainName) { this.domainName = domainName; }

  public Logger getLogger() {
    // Every service shares the one default logger of LoggerService.
    return LoggerService.createDefaultLogger();
  }

  /** The MBeanServer this service is registered with, else the running server's. */
  protected MBeanServer getServer() {
    return server != null ? server : JRun.server;
  }

  /**
   * Registers a service as "domain:service=name". An object that does not implement the
   * "&lt;Class&gt;MBean" interface of its own class is registered through the nearest interface whose
   * name ends in "MBean".
   */
  public ObjectInstance register(Object service, String domain, String name) throws Exception {
    return register(getServer(), service, new ObjectName(domain, "service", name));
  }

  static ObjectInstance register(MBeanServer server, Object service, ObjectName objectName) throws Exception {
    // A ServiceAdapter learns the server and domain it is registered in, so its lookups start from
    // that domain.
    if (service instanceof ServiceAdapter) {
      ((ServiceAdapter) service).server = server;
      ((ServiceAdapter) service).domainName = objectName.getDomain();
    }
    // Naming the interface lets a class register even when its MBean interface is inherited or
    // named differently.
    return server.registerMBean(new StandardMBean(service, mbeanInterface(service.getClass())), objectName);
  }

  static Class mbeanInterface(Class c) {
    // Searches each class's interfaces, then their superinterfaces, before moving up to the
    // superclass. For example, JRunServer yields JRunServerMBean.
    for (; c != null; c = c.getSuperclass()) {
      LinkedList queue = new LinkedList();
      queue.addAll(java.util.Arrays.asList(c.getInterfaces()));
      while (!queue.isEmpty()) {
        Class i = (Class) queue.removeFirst();
        if (i.getName().endsWith("MBean"))
          return i;
        queue.addAll(java.util.Arrays.asList(i.getInterfaces()));
      }
    }
    // This is the fallback when no interface ends in MBean. The object must then implement
    // ServiceMBean, or StandardMBean rejects it.
    return ServiceMBean.class;
  }

  public ObjectInstance findObjectInstance(String name) {
    return findObjectInstance(name, false);
  }

  /**
   * Finds the service of that name in this service's domain, then in each enclosing domain
   * ("a.b" then "a") and the server's default domain; anywhere in the server if global is true.
   * Returns null when there is none.
   */
  public ObjectInstance findObjectInstance(String name, boolean global) {
    MBeanServer mbs = getServer();
    if (mbs == null)
      return null;
    try {
      // Drops the last dot segment each pass: "a.b.c", then "a.b", then "a". A dot at index 0 ends
      // the walk.
      for (String domain = domainName; domain != null;
           domain = domain.lastIndexOf('.') > 0 ? domain.substring(0, domain.lastIndexOf('.')) : null) {
        ObjectName on = new ObjectName(domain, "service", name);
        if (mbs.isRegistered(on))
          return mbs.getObjectInstance(on);
      }
      // Checked after the walk, so a service in an enclosing domain wins over one of the same name
      // in the default domain.
      ObjectName on = new ObjectName(mbs.getDefaultDomain(), "service", name);
      if (mbs.isRegistered(on))
        return mbs.getObjectInstance(on);
      if (global) {
        // When several domains match, the result is whichever element the returned set yields
        // first.
        Set found = mbs.queryMBeans(new ObjectName("*", "service", name), null);
        if (!found.isEmpty())
          return (ObjectInstance) found.iterator().next();
      }
    } catch (Exception e) {
      // Any failure, such as a name that makes an invalid ObjectName, ends as null plus a debug
      // line.
      getLogger().logDebug("findObjectInstance " + name, e);
    }
    return null;
  }

  /** Invokes an operation (or a getter, by its method name) of a registered service. */
  public Object invokeMethod(ObjectName objectName, String operation, Object[] params, String[] signature)
      throws Exception {
    // Null params or signature are passed as empty arrays, for operations without arguments.
    return getServer().invoke(objectName, operation, params == null ? new Object[0] : params,
        signature == null ? new String[0] : signature);
  }

  /** Runs the task once, after the delay, on the timer shared by all services. */
  public void scheduleRunnable(final Runnable runnable, long delay) throws Exception {
    TimerTask task = new TimerTask() {
      public void run() {
        synchronized (scheduled) {
          // Removes only its own entry. If the Runnable was scheduled again meanwhile, the newer
          // task stays cancellable.
          if (scheduled.get(runnable) == this)
            scheduled.remove(runnable);
        }
        try {
          runnable.run();
        } catch (RuntimeException e) {
          // one failing task must not end the timer shared by all services
          getLogger().logError(e);
        }
      }
    };
    synchronized (scheduled) {
      // The timer is created once and shared by all services.
      if (timer == null)
        timer = new Timer(true);
      scheduled.put(runnable, task);
      // A negative delay makes Timer.schedule throw IllegalArgumentException.
      timer.schedule(task, delay);
    }
  }

  /** Cancels a task scheduled and not yet run. */
  public void unscheduleRunnable(Runnable runnable) throws Exception {
    synchronized (scheduled) {
      // A task that has already started still runs to its end.
      TimerTask task = (TimerTask) scheduled.remove(runnable);
      if (task != null)
        task.cancel();
    }
  }
}
