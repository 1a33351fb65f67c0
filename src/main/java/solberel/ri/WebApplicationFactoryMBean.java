/*
 * Adds only an MBean name constant to the inherited jrun interface.
 */
package solberel.ri;

public interface WebApplicationFactoryMBean
    extends jrun.servlet.WebApplicationFactoryMBean
{

    /**
     * Name of the MBean.
     */
    public static final String OBJECT_NAME = "RI Web Application Factory";
}
