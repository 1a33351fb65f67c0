package jrun.ea;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.management.MBeanException;
import javax.management.ObjectInstance;

import jrun.appclient.ApplicationContainer;
import jrun.appclient.metadata.ApplicationClientMetaData;
import jrun.deployment.DeploymentException;
import jrun.deployment.DeploymentFileNotFoundException;
import jrun.ea.metadata.ApplicationMetaData;
import jrun.ea.metadata.JRunApplicationMetaData;
import jrun.ea.metadata.ModuleMetaData;
import jrun.ea.metadata.WebMetaData;
import jrun.j2ee.J2EEModule;
import jrun.j2ee.J2EEModuleFactory;

import solberel.kernel.ServicePartition;
import solberel.util.FileUtils;
import solberel.util.JRunURLClassLoader;
import solberel.util.RB;
import solberel.util.URLUtil;
import solberel.util.ZipTool;

/**
 * Deploys enterprise applications (an .ear, or a folder, with META-INF/application.xml and
 * optionally META-INF/jrun-application.xml). Each module application.xml names goes, in its order,
 * to its factory: EJB modules to the EJB container factory and web modules to the web application
 * factory, both looked up by their MBean names; client modules become ApplicationContainers here.
 * Modules of a packed archive are extracted into the temporary directory. When a module fails,
 * the modules deployed before it are destroyed and the application is not deployed.
 */
public class EnterpriseApplicationFactory extends J2EEModuleFactory implements EnterpriseApplicationFactoryMBean
{
  public static final String APPLICATION_XML = "META-INF/application.xml";
  public static final String JRUN_APPLICATION_XML = "META-INF/jrun-application.xml";
  public static final String APPLICATION_CLIENT_XML = "META-INF/application-client.xml";

  /**
   * Both MBean names are looked up each time a module of that kind deploys, so a change affects
   * later deployments only.
   */
  private String ejbContainerFactoryName = "EJBContainerFactory";
  private String webApplicationFactoryName = "WebApplicationFactory";

  public EnterpriseApplicationFactory()
  {
    // The deployer hands a module to this factory only if it contains application.xml.
    addMandatoryFingerPrint(APPLICATION_XML);
  }

  public String getEJBContainerFactoryName()
  {
    return ejbContainerFactoryName;
  }

  public void setEJBContainerFactoryName(String value)
  {
    ejbContainerFactoryName = value;
  }

  public String getWebApplicationFactoryName()
  {
    return webApplicationFactoryName;
  }

  public void setWebApplicationFactoryName(String value)
  {
    webApplicationFactoryName = value;
  }

  /**
   * Deploys the application's modules and returns the services made of them (EJB containers,
   * web applications, application containers).
   * @param name the application's name, or null for its file's without extension
   */
  public Collection create(URL url, String deploymentOrigin, String name) throws DeploymentException
  {
    // Declared outside the try so the catch can destroy the modules already made.
    List modules = new ArrayList();
    try
    {
      URL descriptor = getResource(url, APPLICATION_XML);
      if (descriptor == null)
        throw new DeploymentFileNotFoundException(APPLICATION_XML);
      ApplicationMetaData applicationMetaData = new ApplicationMetaData();
      applicationMetaData.importXML(descriptor);
      // jrun-application.xml is optional. Without it, only application.xml is used.
      URL jrunDescriptor = getResource(url, JRUN_APPLICATION_XML);
      if (jrunDescriptor != null)
      {
        JRunApplicationMetaData jrunApplicationMetaData = new JRunApplicationMetaData();
        jrunApplicationMetaData.importXML(jrunDescriptor);
        applicationMetaData.setJRunApplicationMetaData(jrunApplicationMetaData);
      }
      EnterpriseApplication ear = new EnterpriseApplication();
      ear.setJ2EEMetaData(applicationMetaData);
      ear.setDeploymentOrigin(deploymentOrigin);
      // Without a name, the file name without its extension is used, for example .../shop.ear
      // becomes shop.
      ear.setName(name != null ? name : FileUtils.extractPrefix(new File(url.getFile()).getName()));

      // Modules deploy in application.xml's order. A module of none of the four kinds is skipped
      // without a message.
      for (Iterator i = applicationMetaData.getModules(); i.hasNext();)
      {
        ModuleMetaData moduleMetaData = (ModuleMetaData) i.next();
        if (moduleMetaData.getEJB() != null)
          modules.addAll(createEJBModule(url, deploymentOrigin, moduleMetaData));
        else if (moduleMetaData.getWebMetaData() != null)
          modules.addAll(createWebModule(url, deploymentOrigin, ear.getName(), moduleMetaData));
        else if (moduleMetaData.getJava() != null)
          modules.addAll(createJavaModule(url, deploymentOrigin, ear, moduleMetaData));
        else if (moduleMetaData.getConnector() != null)
          getLogger().logWarning(RB.getString(this, "EnterpriseApplicationFactory.NoConnectorFactory", moduleMetaData.getConnector()));
      }
      return modules;
    }
    catch (Exception e)
    {
      // Destroys every module made so far. A failure is logged so the others are still destroyed,
      // and none of the application stays deployed.
      for (Iterator i = modules.iterator(); i.hasNext();)
      {
        try
        {
          ((J2EEModule) i.next()).destroy();
        }
        catch (Exception ex)
        {
          getLogger().logError(ex);
        }
      }
      String message = RB.getString(this, "EnterpriseApplicationFactory.CouldNotDeploy", url);
      // An existing DeploymentException keeps its own message first and gains this one as a
      // context line.
      if (e instanceof DeploymentException)
      {
        ((DeploymentException) e).addMessage(message);
        throw (DeploymentException) e;
      }
      throw new DeploymentException(message, e);
    }
  }

  /** Hands the EJB module to the EJB container factory; returns its containers. */
  protected Collection createEJBModule(URL url, String origin, ModuleMetaData moduleMetaData) throws DeploymentException
  {
    try
    {
      URL jar = getModuleURL(url, moduleMetaData.getEJB());
      // An alt-dd, when given, is resolved like the module itself and must exist.
      URL altDD = moduleMetaData.getAltDD() != null ? getModuleURL(url, moduleMetaData.getAltDD()) : null;
      // The arguments must match the signature array, since the MBean server picks the create
      // operation by it. The partition is passed as null.
      return (Collection) invokeFactory(getEJBContainerFactoryName(),
          new Object[] {jar, origin, moduleMetaData.getEJB(), null, altDD},
          new String[] {URL.class.getName(), String.class.getName(), String.class.getName(), ServicePartition.class.getName(), URL.class.getName()});
    }
    catch (Exception e)
    {
      throw deploymentException(e, RB.getString(this, "EnterpriseApplicationFactory.CouldNotDeployEJB", moduleMetaData.getEJB()));
    }
  }

  /**
   * Create an WebApplication from the specified URL.
   * @param url URL of the enterprise application
   * @param origin deployment origin
   * @param name name of the enterprise application
   * @param moduleMetaData Web module metadata description.
   */
  protected Collection createWebModule(URL url, String origin, String name, ModuleMetaData moduleMetaData) throws DeploymentException
  {
    WebMetaData webMetaData = moduleMetaData.getWebMetaData();
    try
    {
      URL war = getModuleURL(url, webMetaData.getWebURI());
      URL altDD = moduleMetaData.getAltDD() != null ? getModuleURL(url, moduleMetaData.getAltDD()) : null;
      // The arguments must match the signature: module URL, origin, web-uri, alt-dd, context root
      // and application name.
      return (Collection) invokeFactory(getWebApplicationFactoryName(),
          new Object[] {war, origin, webMetaData.getWebURI(), altDD, webMetaData.getContextRoot(), name},
          new String[] {URL.class.getName(), String.class.getName(), String.class.getName(), URL.class.getName(), String.class.getName(), String.class.getName()});
    }
    catch (Exception e)
    {
      throw deploymentException(e, RB.getString(this, "EnterpriseApplicationFactory.CouldNotDeployWeb", webMetaData.getWebURI()));
    }
  }

  /**
   * Create an ApplicationContainer of a client module: its application-client.xml and the class
   * loader of its jar.
   */
  protected Collection createJavaModule(URL url, String origin, EnterpriseApplication ear, ModuleMetaData moduleMetaData) throws DeploymentException
  {
    try
    {
      URL jar = getModuleURL(url, moduleMetaData.getJava());
      // An alt-dd takes precedence over the jar's own application-client.xml.
      URL descriptor = moduleMetaData.getAltDD() != null ? getModuleURL(url, moduleMetaData.getAltDD())
          : getResource(jar, APPLICATION_CLIENT_XML);
      if (descriptor == null)
        throw new DeploymentFileNotFoundException(APPLICATION_CLIENT_XML);
      ApplicationClientMetaData applicationClientMetaData = new ApplicationClientMetaData();
      applicationClientMetaData.importXML(descriptor);
      ApplicationContainer container = new ApplicationContainer();
      container.setJ2EEMetaData(applicationClientMetaData);
      container.setClassLoader(new JRunURLClassLoader(new URL[] {jar}, Thread.currentThread().getContextClassLoader()));
      container.setDeploymentOrigin(origin);
      // For example, application shop with module client.jar gives the name shop#client.jar.
      container.setName(ear.getName() + "#" + moduleMetaData.getJava());
      List containers = new ArrayList();
      containers.add(container);
      return containers;
    }
    catch (Exception e)
    {
      throw deploymentException(e, RB.getString(this, "EnterpriseApplicationFactory.CouldNotDeploy", moduleMetaData.getJava()));
    }
  }

  /**
   * A module's file: extracted from a packed application into the temporary directory, else the
   * file or folder of that name in the application's folder.
   */
  protected URL getModuleURL(URL url, String uri) throws IOException, DeploymentException
  {
    URL module = URLUtil.getNestedFile(url, uri, getTemporaryDirectory());
    // A wrong uri fails here with a DeploymentFileNotFoundException naming it, rather than later
    // in a module factory.
    if (!new File(module.getFile()).exists())
      throw new DeploymentFileNotFoundException(uri);
    return module;
  }

  /**
   * A module packed in an archive file is unpacked into the temporary directory and the URL of
   * that folder returned; a folder's URL is returned as it is.
   */
  public URL makeCopyIfNecessary(URL url) throws IOException
  {
    File file = new File(url.getFile());
    if (!file.isFile())
      return url;
    // The folder is named without the extension, for example x.jar unpacks into x under the
    // temporary directory.
    File copy = new File(getTemporaryDirectory(), FileUtils.extractPrefix(file.getName()));
    ZipTool.unZipToPath(file.getPath(), copy.getPath());
    return copy.toURI().toURL();
  }

  /** Calls "create" of the factory registered under that name; its own exception comes back. */
  private Object invokeFactory(String factoryName, Object[] params, String[] signature) throws Exception
  {
    ObjectInstance factory = findObjectInstance(factoryName, true);
    if (factory == null)
      throw new DeploymentException(RB.getString(this, "EnterpriseApplicationFactory.NoFactory", factoryName));
    try
    {
      return invokeMethod(factory.getObjectName(), "create", params, signature);
    }
    catch (MBeanException e)
    {
      // Unwrapping lets a DeploymentException from the factory gain context in deploymentException
      // instead of being wrapped again.
      throw e.getTargetException();
    }
  }

  private DeploymentException deploymentException(Exception e, String message)
  {
    // Wraps any other exception. An existing DeploymentException is extended instead, so its first
    // message stays at the top.
    if (!(e instanceof DeploymentException))
      return new DeploymentException(message, e);
    ((DeploymentException) e).addMessage(message);
    return (DeploymentException) e;
  }
}
