/*
 * Managed JMS security service that authenticates a user id and password.
 */
package jrun.jms.security;

import javax.jms.JMSSecurityException;

public interface JMSSecurityManagerItf
	extends JMSSecurityManagerMBean
{

	public void authenticate( String jmsUserId, String jmsPasswd ) throws JMSSecurityException;

}
