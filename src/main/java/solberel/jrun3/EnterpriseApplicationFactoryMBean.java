/*
 * Fixes the name this enterprise application factory is known by, next to the EJB factory's name
 * in the same package.
 */
package solberel.jrun3;

/**
 * EnterpriseApplicationFactory MBean.
 *
 */
public interface EnterpriseApplicationFactoryMBean extends jrun.ea.EnterpriseApplicationFactoryMBean {

  final public static String OBJECT_NAME = "JRun 3.X Enterprise Application Factory";
}
