/*
 * Holds the JMX object name suffix for this service and the prefixed and unprefixed names of the
 * JRun security and user managers.
 */
package jrun.jms.security;

import solberel.kernel.ServiceMBean;

public interface JMSSecurityManagerMBean
	extends ServiceMBean
{
	public static final String OBJECT_NAME = ":service=JMSSecurityManager";	
	public static final String JRUN_SECURITY_MANAGER = "service/JRunSecurityManager";
	public static final String JRUN_USER_MANAGER = "service/JRunUserManager";
	public static final String LOCAL_JRUN_USER_MANAGER = "JRunUserManager";
	public static final String LOCAL_JRUN_SECURITY_MANAGER = "JRunSecurityManager";

}
