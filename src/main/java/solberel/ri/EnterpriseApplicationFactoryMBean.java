/*
 * Adds only an MBean name constant to the inherited jrun interface.
 */
package solberel.ri;

public interface EnterpriseApplicationFactoryMBean 
	extends jrun.ea.EnterpriseApplicationFactoryMBean
{
    public static final String OBJECT_NAME = "RI Enterprise Application Factory";
}
