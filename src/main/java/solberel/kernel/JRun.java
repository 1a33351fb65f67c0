package solberel.kernel;

import javax.management.MBeanServer;

import solberel.logger.Logger;
import solberel.logger.LoggerService;

/**
 * The server's start: <code>java -Djrun.home=&lt;root&gt; solberel.kernel.JRun -start &lt;server&gt;</code>.
 * Also tells the installation root, the server's logger and the MBeanServer of the running
 * server (null outside a server).
 */
public class JRun {

  public static MBeanServer server;

  /** The installation root, from the system property "jrun.home". */
  public static String getRootDirectory() {
    return System.getProperty("jrun.home");
  }

  public static Logger getLogger() {
    return LoggerService.createDefaultLogger();
  }
}
