package jrun.j2ee;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import solberel.kernel.ServiceAdapter;
import solberel.util.NullClassLoader;
import solberel.util.XMLReader;

/**
 * Base of the services that deploy modules (EJB jars, web applications, enterprise
 * applications). A module is one of a factory's when it holds one of the factory's fingerprint
 * files (META-INF/ejb-jar.xml for EJB jars). Files found for a module outside it, such as a
 * descriptor persisted beside it, are cached under the module's URL and found again by name. The
 * factory also holds a temporary folder and whether descriptors are written back (PersistXML)
 * after deployment.
 */
public class J2EEModuleFactory extends ServiceAdapter implements J2EEModuleFactoryMBean
{
  private List fingerPrints = new ArrayList();
  /**
   * Keyed by the module URL's string form. Each value is the list of URLs cached for that module.
   */
  private Map resources = new HashMap();
  private boolean persistXML;
  private String temporaryDirectory;

  protected void addMandatoryFingerPrint(String fingerPrint)
  {
    fingerPrints.add(fingerPrint);
  }

  public String[] getFingerPrints()
  {
    return (String[]) fingerPrints.toArray(new String[fingerPrints.size()]);
  }

  /**
   * The file of that name cached for the module, else in the module (an archive, or a folder
   * URL ending in "/"); null if neither has it.
   */
  public URL getResource(URL key, String name)
  {
    // This loader serves only this lookup and is closed in finally. A failure to close it is
    // logged only at debug level.
    URLClassLoader loader = new URLClassLoader(new URL[] {key}, NullClassLoader.getNullClassLoader());
    try
    {
      return getResource(key, loader, name);
    }
    finally
    {
      try
      {
        loader.close();
      }
      catch (IOException e)
      {
        getLogger().logDebug(key.toString(), e);
      }
    }
  }

  /** The file of that name cached for the module, else the loader's resource of that name. */
  public URL getResource(URL key, ClassLoader loader, String name)
  {
    synchronized (resources)
    {
      List cached = (List) resources.get(key.toString());
      // Matching is by suffix, so the name "ejb-jar.xml" also matches ".../META-INF/ejb-jar.xml",
      // and the first cached URL that ends with the name wins.
      for (int i = 0; cached != null && i < cached.size(); i++)
        if (cached.get(i).toString().endsWith(name))
          return (URL) cached.get(i);
    }
    // The loader is asked only when no cached URL matched, and this happens outside the lock.
    return loader.getResource(name);
  }

  public void cacheResource(URL key, URL resource)
  {
    synchronized (resources)
    {
      List cached = (List) resources.get(key.toString());
      if (cached == null)
        resources.put(key.toString(), cached = new ArrayList());
      // A resource cached twice for the same module is kept once.
      if (!cached.contains(resource))
        cached.add(resource);
    }
  }

  /** The temporary folder, by default "jrun/&lt;factory name&gt;" in the system's; created if missing. */
  public File getTemporaryDirectory()
  {
    // For example, a factory named "EJBDeployer" with java.io.tmpdir "/tmp" gives
    // /tmp/jrun/EJBDeployer. A null name becomes a folder called "null".
    File dir = temporaryDirectory != null ? new File(temporaryDirectory)
        : new File(new File(System.getProperty("java.io.tmpdir"), "jrun"), String.valueOf(getName()));
    // Missing parent folders are created too; an existing folder is left as it is.
    dir.mkdirs();
    return dir;
  }

  public void setTemporaryDirectory(String value)
  {
    temporaryDirectory = value;
  }

  public boolean isPersistXML()
  {
    return persistXML;
  }

  public void setPersistXML(boolean value)
  {
    persistXML = value;
  }

  public XMLReader createXMLReader()
  {
    return new XMLReader();
  }
}
