package jrun.j2ee;

import java.net.URL;

import solberel.kernel.ServiceMBean;

/**
 * Management view of a module factory: the fingerprints that mark a module as one it deploys,
 * the lookup of a module's files, and whether descriptors are written back after deployment.
 */
public interface J2EEModuleFactoryMBean extends ServiceMBean
{
  public String[] getFingerPrints();

  /**
   * The key is the module's URL. The name is matched by suffix against the cached files before the
   * module itself is searched.
   */
  public URL getResource(URL key, String name);

  public boolean isPersistXML();

  public void setPersistXML(boolean value);
}
