package solberel.kernel;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.File;
import java.lang.reflect.Method;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import solberel.logger.Logger;
import solberel.logger.LoggerService;
import solberel.server.ServerManagement;
import solberel.util.CompositeClassLoader;
import solberel.util.RB;

/**
 * The server's start: <code>java -Djrun.home=&lt;root&gt; solberel.kernel.JRun -start &lt;server&gt;</code>
 * finds the server in &lt;root&gt;/lib/servers.xml, creates the services of its SERVER-INF/jrun.xml,
 * sets their attributes, registers them and inits and starts them; they are stopped and destroyed
 * when the program ends. Also tells the installation root, the server's logger and the
 * MBeanServer of the running server (null outside a server).
 */
public class JRun {

  /**
   * Set by start; null outside a running server.
   */
  public static MBeanServer server;

  /** The installation root, from the system property "jrun.home". */
  public static String getRootDirectory() {
    return System.getProperty("jrun.home");
  }

  public static Logger getLogger() {
    return LoggerService.createDefaultLogger();
  }

  public static void main(String[] args) throws Exception {
    // Needs exactly two arguments, the first being "-start".
    if (args.length != 2 || !"-start".equals(args[0])) {
      System.out.println(RB.getString(JRun.class, "JRun.usage", "-start <server>"));
      System.exit(1);
    }
    final JRunServer kernel;
    try {
      kernel = start(args[1]);
    } catch (Exception e) {
      getLogger().logError(RB.getString(JRun.class, "JRun.startFailed", args[1]), e);
      System.exit(1);
      // Unreached after exit. It lets kernel count as assigned after the try.
      return;
    }
    // Null means servers.xml does not name this server.
    if (kernel == null)
      System.exit(1);
    // The hook stops and destroys the services when the program ends, whether normally or on a
    // signal such as Ctrl-C.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        shutdown(kernel);
      }
    });
    // the services work on their own threads, if any: wait for the program to be ended
    Object forever = new Object();
    // Keeps main from returning; the services end only when the process ends.
    synchronized (forever) {
      while (true)
        forever.wait();
    }
  }

  /**
   * Starts the named server; null, after the "JRun.noSuchServer" message, when servers.xml does
   * not name it.
   */
  public static JRunServer start(String serverName) throws Exception {
    File root = ServerManagement.getServerRootDirectoryFile(serverName);
    if (root == null)
      return null;
    ServerManagement.getSystemProperties(serverName);
    // The MBeanServer must exist before the kernel is registered in it.
    server = MBeanServerFactory.createMBeanServer();
    // Set before addServices, which loads the service classes through this context class loader.
    Thread.currentThread().setContextClassLoader(new CompositeClassLoader(JRun.class.getClassLoader()));

    JRunServer kernel = new JRunServer(root.getPath());
    ServiceAdapter.register(server, kernel, new javax.management.ObjectName(server.getDefaultDomain(), "service", kernel.getName()));
    File config = new File(new File(root, "SERVER-INF"), "jrun.xml");
    // The whole service tree is created and configured before init and start run.
    addServices(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(config).getDocumentElement(), kernel);
    kernel.init();
    kernel.start();
    getLogger().logInfo(RB.getString(JRun.class, "JRun.started", serverName));
    return kernel;
  }

  /** Stops, then destroys the server's services, the last started first. */
  public static void shutdown(JRunServer kernel) {
    try {
      kernel.stop();
      kernel.destroy();
    } catch (Exception e) {
      getLogger().logError(e);
    }
  }

  /** Creates the &lt;service&gt; elements under the element and adds them to the parent. */
  static void addServices(Element element, Service parent) throws Exception {
    // Looks only at direct child "service" elements; text, comments and other elements are
    // skipped.
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element) || !"service".equals(n.getNodeName()))
        continue;
      Element e = (Element) n;
      // The class needs a public no-argument constructor.
      Service service = (Service) Class.forName(e.getAttribute("class"), true,
          Thread.currentThread().getContextClassLoader()).newInstance();
      service.setName(e.getAttribute("name"));
      // Attributes are set before the service is added, so it joins its partition already
      // configured.
      for (Node a = e.getFirstChild(); a != null; a = a.getNextSibling())
        if (a instanceof Element && "attribute".equals(a.getNodeName()))
          setAttribute(service, ((Element) a).getAttribute("name"), a.getTextContent().trim());
      ((ServicePartition) parent).addService(service);
      getLogger().logInfo(RB.getString(JRun.class, "JRun.created", service.getName(), e.getAttribute("class")));
      // Recursion comes after adding, so children go under a parent already in the tree.
      addServices(e, service);
    }
  }

  /** Sets an attribute through the setter of that name, in any case, converting the text. */
  static void setAttribute(Object service, String name, String text) throws Exception {
    Method[] methods = service.getClass().getMethods();
    for (int i = 0; i < methods.length; i++) {
      // The name matches case-insensitively, so "port" finds setPort. Only single-argument setters
      // qualify.
      if (!methods[i].getName().equalsIgnoreCase("set" + name) || methods[i].getParameterTypes().length != 1)
        continue;
      PropertyEditor editor = PropertyEditorManager.findEditor(methods[i].getParameterTypes()[0]);
      // Setters whose type has no property editor are skipped. When none fits, the attribute is
      // ignored with a warning.
      if (editor == null)
        continue;
      editor.setAsText(text);
      // The first matching setter that has an editor wins.
      methods[i].invoke(service, new Object[] {editor.getValue()});
      return;
    }
    getLogger().logWarning(RB.getString(JRun.class, "JRun.noSuchAttribute", name, service.getClass().getName()));
  }
}
