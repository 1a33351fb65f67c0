package solberel.jrun3;

/**
 * JRun 3 WebApplicationFactory MBean
 * 
 * @see solberel.jrun3.WebApplicationFactory
 * @see jrun.servlet.WebApplicationFactoryMBean
 * @jmx.mbean extends = "jrun.servlet.WebApplicationFactoryMBean"
 */
public interface WebApplicationFactoryMBean extends jrun.servlet.WebApplicationFactoryMBean
{  
  /**
   * Name under which this JRun 3.x factory is registered as an MBean, kept distinct from the base
   * factory's name.
   */
  String OBJECT_NAME = "JRun 3.X Web Application Factory";        
}
