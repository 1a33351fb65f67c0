package solberel.ri;

/**
 * JMX Mbean interface for <code>EJBContainerFactory</code>.
 */
public interface EJBContainerFactoryMBean extends jrun.ejb.EJBContainerFactoryMBean
{
	/**
	 * Object name of MBean.
	 */
	public static final String OBJECT_NAME = "RI EJB Container Factory";
}
