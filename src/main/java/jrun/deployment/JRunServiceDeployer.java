package jrun.deployment;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.management.ObjectInstance;
import javax.management.ObjectName;

import solberel.kernel.Service;
import solberel.kernel.ServiceAdapter;
import solberel.util.RB;

/**
 * Deploys the modules it finds in its folder (DeployDirectory, under the server root unless
 * absolute) when it starts: each goes, named by its file name, to the first of its module factories
 * (Factories, service names) whose fingerprints the module holds; the services the factory creates are initialised
 * and started, and stopped and destroyed with the deployer. A module that fails is logged and
 * the others go on.
 */
public class JRunServiceDeployer extends ServiceAdapter implements JRunServiceDeployerMBean
{
  private String deployDirectory = "deploy";
  /**
   * Service names separated by commas, asked in this order.
   */
  private String factories = "EJBContainerFactory";
  /**
   * Holds the started services in start order. stop goes through them backwards.
   */
  private List deployed = new ArrayList();

  public String getDeployDirectory()
  {
    return deployDirectory;
  }

  public void setDeployDirectory(String deployDirectory)
  {
    this.deployDirectory = deployDirectory;
  }

  public String getFactories()
  {
    return factories;
  }

  public void setFactories(String factories)
  {
    this.factories = factories;
  }

  public void start() throws Exception
  {
    File dir = new File(deployDirectory);
    if (!dir.isAbsolute())
    {
      String root = (String) invokeMethod(findObjectInstance("JRunServer").getObjectName(), "getServerRootDirectory", null, null);
      dir = new File(root, deployDirectory);
    }
    // null when the folder is missing. Then nothing deploys and the deployer still starts.
    File[] modules = dir.listFiles();
    if (modules != null)
    {
      // listFiles promises no order, so sorting makes modules deploy in the same order on every
      // run.
      Arrays.sort(modules);
      for (int i = 0; i < modules.length; i++)
      {
        URL module = modules[i].toURI().toURL();
        deploy(module, module.toString());
      }
    }
    super.start();
  }

  /**
   * Deploys one module (origin: its URL as a string) through the first factory that accepts it;
   * false if none did.
   */
  public boolean deploy(URL module, String origin)
  {
    // names are separated by commas only: a factory's name may hold spaces ("RI Enterprise Application Factory")
    for (StringTokenizer names = new StringTokenizer(factories, ","); names.hasMoreTokens();)
    {
      String name = names.nextToken().trim();
      try {
        ObjectInstance oi = findObjectInstance(name);
        // A factory that is not registered, or whose fingerprints are not all in the module, is
        // passed over.
        if (oi == null || !accepts(oi.getObjectName(), module))
          continue;
        getLogger().logInfo(RB.getString(this, "JRunServiceDeployer.Deploying", origin, name));
        Collection services = (Collection) invokeMethod(oi.getObjectName(), "create",
            new Object[] {module, origin, new File(origin).getName()}, new String[] {URL.class.getName(), String.class.getName(), String.class.getName()});
        for (Iterator i = services.iterator(); i.hasNext();)
        {
          Service service = (Service) i.next();
          service.init();
          service.start();
          // Services are recorded one by one. If a later one fails, those before it stay recorded
          // and are stopped with the deployer.
          deployed.add(service);
        }
      } catch (Exception e) {
        // Unwraps the MBeanException so the log shows the factory's own exception.
        Throwable cause = e instanceof javax.management.MBeanException ? ((javax.management.MBeanException) e).getTargetException() : e;
        getLogger().logError(RB.getString(this, "JRunServiceDeployer.DeployFailed", origin, cause.getMessage()), cause);
      }
      // Returns true once a factory has accepted the module, even if deploying then failed. Later
      // factories are not asked.
      return true;
    }
    return false;
  }

  private boolean accepts(ObjectName factory, URL module) throws Exception
  {
    // A module must hold every fingerprint. A factory with no fingerprints accepts every module.
    String[] fingerPrints = (String[]) invokeMethod(factory, "getFingerPrints", null, null);
    for (int i = 0; i < fingerPrints.length; i++)
    {
      if (invokeMethod(factory, "getResource", new Object[] {module, fingerPrints[i]},
          new String[] {URL.class.getName(), String.class.getName()}) == null)
        return false;
    }
    return true;
  }

  public void stop() throws Exception
  {
    for (int i = deployed.size() - 1; i >= 0; i--)
    {
      Service service = (Service) deployed.get(i);
      try {
        service.stop();
        service.destroy();
      } catch (Exception e) {
        // A service that fails to stop is logged, and the others still stop.
        getLogger().logError(e);
      }
    }
    deployed.clear();
    super.stop();
  }
}
