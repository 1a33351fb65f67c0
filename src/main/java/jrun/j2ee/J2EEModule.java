package jrun.j2ee;

import solberel.kernel.ServiceAdapter;
import solberel.metrics.Metrics;

/**
 * Base of the services a module factory makes of a deployed module: each holds its descriptor
 * metadata, the class loader of the module's classes and where the module was deployed from.
 */
public class J2EEModule extends ServiceAdapter implements J2EEModuleMBean
{
  /** The server's metrics table, shared by the modules so they can keep totals in it. */
  private static final Metrics metrics = new Metrics();

  /**
   * Typed as Object, so any descriptor class can be held here.
   */
  private Object j2eeMetaData;
  private ClassLoader classLoader;
  private String deploymentOrigin;

  public Object getJ2EEMetaData()
  {
    return j2eeMetaData;
  }

  public void setJ2EEMetaData(Object value)
  {
    j2eeMetaData = value;
  }

  public ClassLoader getClassLoader()
  {
    return classLoader;
  }

  public void setClassLoader(ClassLoader value)
  {
    classLoader = value;
  }

  public String getDeploymentOrigin()
  {
    return deploymentOrigin;
  }

  public void setDeploymentOrigin(String value)
  {
    deploymentOrigin = value;
  }

  /**
   * Returns the one static table, so every module shares it instead of each getting its own.
   */
  protected Metrics createMetrics()
  {
    return metrics;
  }
}
