/*
 * Fixes the name by which the enterprise application factory finds this EJB container factory.
 */
package solberel.jrun3;

/**
 * EJBContainerFactoryMBean.
 *
 */
public interface EJBContainerFactoryMBean extends jrun.ejb.EJBContainerFactoryMBean {

  final public static String OBJECT_NAME = "JRun 3.X EJB Container Factory";
}
