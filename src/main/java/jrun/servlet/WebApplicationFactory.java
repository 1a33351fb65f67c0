package jrun.servlet;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jrun.deployment.DeploymentException;
import jrun.deployment.DeploymentFileNotFoundException;
import jrun.j2ee.J2EEModuleFactory;
import jrun.servlet.metadata.WebAppMetaData;
import jrun.servlet.metadata.jrunweb.JRunWebAppMetaData;

import solberel.util.FileUtils;
import solberel.util.JRunURLClassLoader;
import solberel.util.RB;
import solberel.util.ZipTool;

/**
 * Deploys web modules (a folder or a .war with WEB-INF/web.xml). The tree has no web server:
 * serving HTTP is not rebuilt here. The deployment reads the module's web.xml (or its alternative
 * descriptor) and WEB-INF/jrun-web.xml, makes the class loader of WEB-INF/classes and
 * WEB-INF/lib, and keeps them in a registered WebApplicationService with its context path, as the
 * enterprise application and descriptor factories need.
 */
public class WebApplicationFactory extends J2EEModuleFactory implements WebApplicationFactoryMBean
{
  public static final String WEB_XML = "WEB-INF/web.xml";
  public static final String JRUN_WEB_XML = "WEB-INF/jrun-web.xml";

  public WebApplicationFactory()
  {
    // Registers WEB-INF/web.xml as a mandatory fingerprint of the modules this factory deploys.
    addMandatoryFingerPrint(WEB_XML);
  }

  /** Deploys a web module on its own, with its descriptors' context root. */
  public Collection create(URL url, String deploymentOrigin, String webModuleName) throws DeploymentException
  {
    // With altDDURL, contextRoot and earName null: web.xml is read, the context root comes from
    // jrun-web.xml or the folder name, and the service takes the module's file name.
    return create(url, deploymentOrigin, webModuleName, null, null, null);
  }

  /**
   * @param url the web module, a folder or a .war (unpacked into the temporary directory)
   * @param deploymentOrigin where the deployment came from
   * @param webModuleName the module's name in its enterprise application, or null
   * @param altDDURL a descriptor to read instead of web.xml, or null
   * @param contextRoot the context root application.xml gives, or null for jrun-web.xml's
   * @param earName the enterprise application's name, or null
   */
  public Collection create(URL url, String deploymentOrigin, String webModuleName, URL altDDURL, String contextRoot,
      String earName) throws DeploymentException
  {
    WebApplicationService service = new WebApplicationService();
    try
    {
      File dir = new File(url.getFile());
      // A .war is a file. It is unpacked under the temporary directory, named by
      // FileUtils.extractPrefix of the archive name, and deployed from there.
      if (dir.isFile())
      {
        File copy = new File(getTemporaryDirectory(), FileUtils.extractPrefix(dir.getName()));
        ZipTool.unZipToPath(dir.getPath(), copy.getPath());
        dir = copy;
      }
      URL root = dir.toURI().toURL();
      // An alternative descriptor takes the place of the module's own web.xml. A missing
      // descriptor raises DeploymentFileNotFoundException, which the catch below extends with the
      // deploy message.
      URL descriptor = altDDURL != null ? altDDURL : getResource(root, WEB_XML);
      if (descriptor == null)
        throw new DeploymentFileNotFoundException(WEB_XML);
      WebAppMetaData webAppMetaData = new WebAppMetaData();
      webAppMetaData.importXML(descriptor);
      JRunWebAppMetaData jrunMetaData = new JRunWebAppMetaData();
      URL jrunDescriptor = getResource(root, JRUN_WEB_XML);
      // jrun-web.xml is optional. Without it an empty JRunWebAppMetaData is attached, so the web
      // metadata never holds a null JRun part after this method.
      if (jrunDescriptor != null)
        jrunMetaData.importXML(jrunDescriptor);
      webAppMetaData.setJRunMetaData(jrunMetaData);

      List urls = new ArrayList();
      // The trailing slash marks a directory for a URL class loader.
      urls.add(new URL(root, "WEB-INF/classes/"));
      // listFiles returns null when WEB-INF/lib is absent, and the loop guard allows for that.
      // Only .jar and .zip entries are added.
      File[] jars = new File(dir, "WEB-INF/lib").listFiles();
      for (int i = 0; jars != null && i < jars.length; i++)
        if (jars[i].getName().endsWith(".jar") || jars[i].getName().endsWith(".zip"))
          urls.add(jars[i].toURI().toURL());
      // The parent is the context class loader of the deploying thread.
      service.setClassLoader(new JRunURLClassLoader((URL[]) urls.toArray(new URL[urls.size()]),
          Thread.currentThread().getContextClassLoader()));
      service.setJ2EEMetaData(webAppMetaData);
      service.setDeploymentOrigin(deploymentOrigin);
      // The context root is taken from the argument first, then from jrun-web.xml, then from the
      // folder name.
      if (contextRoot == null)
        contextRoot = jrunMetaData.getContextRoot() != null ? jrunMetaData.getContextRoot() : FileUtils.extractPrefix(dir.getName());
      // A leading "/" is added if missing: "shop" becomes "/shop".
      service.setContextPath(contextRoot.startsWith("/") ? contextRoot : "/" + contextRoot);
      String module = webModuleName != null ? webModuleName : dir.getName();
      // Inside an enterprise application, the name is qualified by it: earName "store" with module
      // "web" gives "store#web".
      service.setName(earName != null ? earName + "#" + module : module);
      register(service, "Default", service.getName());
    }
    catch (DeploymentException e)
    {
      // A DeploymentException is rethrown with the deploy message added, and any other exception
      // is wrapped, so callers only ever see DeploymentException.
      e.addMessage(RB.getString(this, "WebApplicationFactory.CouldNotDeploy", url));
      throw e;
    }
    catch (Exception e)
    {
      throw new DeploymentException(RB.getString(this, "WebApplicationFactory.CouldNotDeploy", url), e);
    }
    // On success the collection always holds exactly this one service.
    List services = new ArrayList();
    services.add(service);
    return services;
  }
}
