package jrun.connector;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.resource.spi.ManagedConnectionFactory;
import javax.transaction.TransactionManager;

import jrun.connector.metadata.ConfigPropertyMetaData;
import jrun.connector.metadata.ConnectorMetaData;
import jrun.connector.metadata.JRunConnectionfactoryMetaData;
import jrun.connector.metadata.ManagedconnectionfactoryInstanceMetaData;
import jrun.connector.metadata.ResourceadapterMetaData;
import jrun.naming.JndiSecurityHelper;
import jrun.security.JRunSecurityManager;
import solberel.kernel.ServiceAdapter;
import solberel.util.ContextUtil;
import solberel.util.JRunURLClassLoader;
import solberel.util.RB;
import solberel.util.ZipTool;

/**
 * Deploys the resource adapters of its deploy directory, each a .rar or a folder with
 * META-INF/ra.xml and the vendor descriptor META-INF/jrun-ra.xml (jrun-connectionfactory): for each
 * managedconnectionfactory-instance it creates the ManagedConnectionFactory, sets its
 * config-properties, creates a ConnectionManagerImpl with the server's transaction and security
 * managers and binds the adapter's connection factory at the instance's JNDI name. An adapter that
 * fails is logged and skipped.
 */
public class ConnectorService extends ServiceAdapter implements ConnectorServiceMBean
{
  public static final String RA_XML = "META-INF/ra.xml";
  public static final String JRUN_RA_XML = "META-INF/jrun-ra.xml";

  /**
   * A relative path is taken from the server root when the service starts, so "." means the root
   * itself.
   */
  private String deployDirectory = ".";
  /**
   * Maps a JNDI name to its ConnectionManagerImpl. A later instance with the same name replaces
   * the entry, as its factory replaces the binding.
   */
  private Map managers = new HashMap();

  public String getDeployDirectory()
  {
    return deployDirectory;
  }

  public void setDeployDirectory(String dir)
  {
    deployDirectory = dir;
  }

  public ConnectionManagerImpl getConnectionManager(String jndiName)
  {
    return (ConnectionManagerImpl) managers.get(jndiName);
  }

  public void start() throws Exception
  {
    File dir = new File(deployDirectory);
    // Needs the JRunServer service to be registered, because the server root comes from it.
    if (!dir.isAbsolute())
      dir = new File((String) invokeMethod(findObjectInstance("JRunServer").getObjectName(), "getServerRootDirectory", null, null), deployDirectory);
    // listFiles is null when the folder is missing or unreadable. Then nothing deploys and the
    // service still starts.
    File[] files = dir.listFiles();
    for (int i = 0; files != null && i < files.length; i++)
      if (files[i].getName().endsWith(".rar") || new File(files[i], RA_XML).isFile())
        deploy(files[i]);
    super.start();
  }

  /** Deploys one adapter; a failure is logged and leaves the others alone. */
  public void deploy(File rar)
  {
    try
    {
      File dir = rar;
      if (rar.isFile())
      {
        // A .rar is unpacked into a new temporary folder named after it, so the rest reads the
        // same layout as a folder adapter.
        dir = Files.createTempDirectory(rar.getName()).toFile();
        ZipTool.unZipToPath(rar.getPath(), dir.getPath());
      }
      ConnectorMetaData connector = new ConnectorMetaData();
      connector.importXML(new File(dir, RA_XML));
      JRunConnectionfactoryMetaData jcf = new JRunConnectionfactoryMetaData();
      jcf.importXML(new File(dir, JRUN_RA_XML));
      // init joins the two descriptors, so the vendor descriptor must be attached first.
      connector.setJRunConnectionfactoryMetaData(jcf);
      connector.init();
      ResourceadapterMetaData ra = connector.getResourceadapterMetaData();

      // the adapter's classes: the folder itself and the jars at its top
      List urls = new ArrayList();
      urls.add(dir.toURI().toURL());
      // Only jars at the top are added. Jars in subfolders are not on the class path.
      File[] jars = dir.listFiles();
      for (int i = 0; i < jars.length; i++)
        if (jars[i].getName().endsWith(".jar"))
          urls.add(jars[i].toURI().toURL());
      // The parent is the context class loader, so the adapter's classes resolve the server's
      // classes through it.
      ClassLoader loader = new JRunURLClassLoader((URL[]) urls.toArray(new URL[urls.size()]), Thread.currentThread().getContextClassLoader());
      // jrun-ra.xml's class, when it names one, takes precedence over ra.xml's.
      String mcfClass = jcf.getManagedConnectionFactoryClass() != null ? jcf.getManagedConnectionFactoryClass() : ra.getManagedconnectionfactoryClass();

      Context ctx = JndiSecurityHelper.getInitialContext(null);
      TransactionManager tm = (TransactionManager) ctx.lookup("java:/TransactionManager");
      JRunSecurityManager sm = (JRunSecurityManager) ctx.lookup(JRunSecurityManager.JNDI_NAME);
      // Each instance gets a factory object and a connection manager of its own.
      for (Iterator i = jcf.getManagedConnectionFactoryInstances(); i.hasNext();)
      {
        ManagedconnectionfactoryInstanceMetaData instance = (ManagedconnectionfactoryInstanceMetaData) i.next();
        ManagedConnectionFactory mcf = (ManagedConnectionFactory) loader.loadClass(mcfClass).newInstance();
        // ra.xml's values first, then the instance's own
        setProperties(mcf, ra.getConfigProperties(), ra);
        setProperties(mcf, instance.getConfigProperties(), ra);
        ConnectionManagerImpl cm = new ConnectionManagerImpl(mcf, ra, instance, getLogger());
        cm.setTransactionManager(tm);
        cm.setSecurityManager(sm);
        // rebind replaces whatever is bound at that name, so an existing binding does not make the
        // deployment fail.
        ContextUtil.rebind(ctx, instance.getJNDIName(), mcf.createConnectionFactory(cm));
        // The manager is recorded only after its factory is bound, so stop unbinds only names that
        // were bound.
        managers.put(instance.getJNDIName(), cm);
        getLogger().logInfo(RB.getString(this, "ConnectorService.deployed", connector.getDisplayName(), instance.getJNDIName()));
      }
    }
    catch (Throwable t)
    {
      // Throwable is caught, so a missing class or a linkage error still leaves the other adapters
      // deploying. Instances bound before the failure stay bound and recorded.
      getLogger().logError(RB.getString(this, "ConnectorService.deployFailed", rar), t);
    }
  }

  /**
   * Sets each property with a value through the factory's setter for it, the value made an object
   * of the property's type (else that of ra.xml's property of its name, else String) by that type's
   * String constructor.
   */
  private static void setProperties(ManagedConnectionFactory mcf, Iterator properties, ResourceadapterMetaData ra) throws Exception
  {
    while (properties.hasNext())
    {
      ConfigPropertyMetaData p = (ConfigPropertyMetaData) properties.next();
      // A property without a value leaves the factory's own default.
      if (p.getPropValue() == null)
        continue;
      String typeName = p.getPropType();
      // A property naming no type takes the type of ra.xml's property of the same name. The loop
      // stops once a type is known.
      for (Iterator i = ra.getConfigProperties(); typeName == null && i.hasNext();)
      {
        ConfigPropertyMetaData declared = (ConfigPropertyMetaData) i.next();
        if (declared.getPropName().equals(p.getPropName()))
          typeName = declared.getPropType();
      }
      Class type = Class.forName(typeName != null ? typeName : "java.lang.String");
      // The type needs a public String constructor, for example Integer("5"). A type without one
      // fails the whole adapter.
      Object value = type.getConstructor(new Class[] {String.class}).newInstance(new Object[] {p.getPropValue()});
      Method[] methods = mcf.getClass().getMethods();
      for (int i = 0; i < methods.length; i++)
      {
        Class[] params = methods[i].getParameterTypes();
        // Setter names match ignoring case, so "serverName" finds setServerName. A primitive
        // parameter matches its wrapper: the element of a new int[1] is an Integer, so an Integer
        // reaches setX(int). Every matching overload is called.
        if (methods[i].getName().equalsIgnoreCase("set" + p.getPropName()) && params.length == 1
            && (params[0] == type || params[0].isPrimitive() && Array.get(Array.newInstance(params[0], 1), 0).getClass() == type))
          methods[i].invoke(mcf, new Object[] {value});
      }
    }
  }

  public void stop() throws Exception
  {
    Context ctx = JndiSecurityHelper.getInitialContext(null);
    for (Iterator i = managers.values().iterator(); i.hasNext();)
    {
      ConnectionManagerImpl cm = (ConnectionManagerImpl) i.next();
      // Unbinding comes before closing, so new lookups do not reach a pool that is being closed.
      ctx.unbind(cm.getJndiName());
      cm.getCpool().closeAllResources();
    }
    // Cleared so that the next start deploys and records everything afresh.
    managers.clear();
    super.stop();
  }
}
