/*
 * Turns loosely spelled mail attributes into a JavaMail Properties object. The static converter
 * walks every property name in the given map and brings each one into canonical form. It passes
 * the value to the setter whose name matches and ignores names that match none. Finally it calls
 * getProperties, which writes only the fields that were set. Setters ignore empty strings but
 * accept null. If two attributes reduce to the same canonical name, the one enumerated last wins,
 * and Properties gives no guaranteed order.
 */
package jrun.mail;

import java.util.Enumeration;
import java.util.Properties;

public class DefaultSessionInfo {

	private String	m_strStoreProtocol;

	private String	m_strTransportProtocol;

	private String	m_strHost;

	private String	m_strUser;

	// SMTP Server
	private String	m_strSmtpHost;
	private String	m_strSmtpUser;

	// IMAP Server
	private String	m_strImapHost;
	private String	m_strImapUser;

	// POP3 Server
	private String	m_strPop3Host;
	private String	m_strPop3User;

	// Default from/sender
	private String	m_strFrom;

	private boolean	m_bDebug;



	public DefaultSessionInfo()
	{
	}


	public void setStore_protocol(String strStoreProtocol)
	{
		// The setters share one rule: an empty string is ignored and the current value stays,
		// while null is accepted and clears the field so getProperties leaves out its key.
		if (stringIsNullOrNotEmpty(strStoreProtocol))		m_strStoreProtocol = strStoreProtocol;
	}

	public void setTransport_protocol(String strTransportProtocol)
	{
		if (stringIsNullOrNotEmpty(strTransportProtocol))	m_strTransportProtocol = strTransportProtocol;
	}

	public void setHost(String strHost)
	{
		if (stringIsNullOrNotEmpty(strHost))				m_strHost = strHost;
	}

	public void setUser(String strUser)
	{
		if (stringIsNullOrNotEmpty(strUser))				m_strUser = strUser;
	}

	public void setSmtp_host(String strSmtpHost)
	{
		if (stringIsNullOrNotEmpty(strSmtpHost))			m_strSmtpHost = strSmtpHost;
	}
	
	public void setSmtp_user(String strSmtpUser)
	{
		if (stringIsNullOrNotEmpty(strSmtpUser))			m_strSmtpUser = strSmtpUser;
	}

	public void setImap_host(String strImapHost)
	{
		if (stringIsNullOrNotEmpty(strImapHost))			m_strImapHost = strImapHost;
	}

	public void setImap_user(String strImapUser)
	{
		if (stringIsNullOrNotEmpty(strImapUser))			m_strImapUser = strImapUser;
	}

	public void setPop3_host(String strPop3Host)
	{
		if (stringIsNullOrNotEmpty(strPop3Host))			m_strPop3Host = strPop3Host;
	}

	public void setPop3_user(String strPop3User)
	{
		if (stringIsNullOrNotEmpty(strPop3User))			m_strPop3User = strPop3User;
	}

	public void setFrom(String strFrom)
	{
		if (stringIsNullOrNotEmpty(strFrom))			m_strFrom = strFrom;
	}

	public void setDebug(boolean bDebug)
	{
		// This is the only setter with no filter, because a boolean has no empty state.
		m_bDebug = bDebug;
	}


	/**
	 * Return Properties object
	 */
	public Properties getProperties()
    {
    	// A new Properties object is built on each call, so changes made to it afterwards do not
    	// reach this object's fields.
    	Properties propResult = new Properties();

		if (m_strStoreProtocol != null)	
			propResult.put("mail.store.protocol",		m_strStoreProtocol);

		if (m_strTransportProtocol != null)	
			propResult.put("mail.transport.protocol",	m_strTransportProtocol);

		if (m_strHost != null)	
			propResult.put("mail.host",					m_strHost);

		if (m_strUser != null)	
			propResult.put("mail.user",					m_strUser);

		if (m_strSmtpHost != null)	
			propResult.put("mail.smtp.host",			m_strSmtpHost);

		if (m_strSmtpUser != null)	
			propResult.put("mail.smtp.user",			m_strSmtpUser);

		if (m_strImapHost != null)	
			propResult.put("mail.imap.host",			m_strImapHost);

		if (m_strImapUser != null)	
			propResult.put("mail.imap.user",			m_strImapUser);

		if (m_strPop3Host != null)	
			propResult.put("mail.pop3.host",			m_strPop3Host);

		if (m_strPop3User != null)	
			propResult.put("mail.pop3.user",			m_strPop3User);

		if (m_strFrom != null)						
			propResult.put("mail.from",					m_strFrom);

		// Only true is written. A false flag leaves mail.debug out entirely instead of setting it
		// to "false".
		if (m_bDebug)
			propResult.put("mail.debug",				"true");

		return propResult;
    }



    /**
     * Transform the attribute values of the jrun.xml to the appropriate JavaMail property names
     */
	public static Properties convertJrunXmlAttribsToJavaMailProps(Properties xmlProps)
	{
		DefaultSessionInfo sessionInfo = new DefaultSessionInfo();

		// propertyNames also yields names that come only from the map's default Properties, so
		// those values are converted as well.
		Enumeration e = xmlProps.propertyNames();
		while (e.hasMoreElements())
		{
			String xmlPropertyName			= (String) e.nextElement();
			// Example: " SMTP_Host " is trimmed, lower-cased to "smtp_host" and stripped of
			// separators to "smtphost", so it reaches setSmtp_host.
			String xmlPropertyNameCannonic	= connonicalizeMailAttributeName(xmlPropertyName); 

     		if (xmlPropertyNameCannonic.equals("storeprotocol")) {
     			sessionInfo.setStore_protocol(xmlProps.getProperty(xmlPropertyName));
     		}
       		else if (xmlPropertyNameCannonic.equals("transportprotocol")) {
     			sessionInfo.setTransport_protocol(xmlProps.getProperty(xmlPropertyName));
     		}
            else if (xmlPropertyNameCannonic.equals("host")) {
            	sessionInfo.setHost(xmlProps.getProperty(xmlPropertyName));
            }
            else if (xmlPropertyNameCannonic.equals("user")) {
            	sessionInfo.setUser(xmlProps.getProperty(xmlPropertyName));
            }
            else if (xmlPropertyNameCannonic.equals("smtphost")) {
            	sessionInfo.setSmtp_host(xmlProps.getProperty(xmlPropertyName));
            }
            else if (xmlPropertyNameCannonic.equals("smtpuser")) {
            	sessionInfo.setSmtp_user(xmlProps.getProperty(xmlPropertyName));
            }
            else if (xmlPropertyNameCannonic.equals("pop3host")) {
            	sessionInfo.setPop3_host(xmlProps.getProperty(xmlPropertyName));
            }
            else if (xmlPropertyNameCannonic.equals("pop3user")) {
            	sessionInfo.setPop3_user(xmlProps.getProperty(xmlPropertyName));
            }
            else if (xmlPropertyNameCannonic.equals("imaphost")) {
            	sessionInfo.setImap_host(xmlProps.getProperty(xmlPropertyName));
            }
            else if (xmlPropertyNameCannonic.equals("imapuser")) {
            	sessionInfo.setImap_user(xmlProps.getProperty(xmlPropertyName));
            }
            else if (xmlPropertyNameCannonic.equals("from")) {
            	sessionInfo.setFrom(xmlProps.getProperty(xmlPropertyName));
            }
            else if (xmlPropertyNameCannonic.equals("debug")) {
				// Boolean.valueOf gives true only for "true" in any letter case. Any other text,
				// and null, gives false.
				Boolean boolObj = Boolean.valueOf(xmlProps.getProperty(xmlPropertyName));
            	sessionInfo.setDebug(boolObj.booleanValue());
            }
        }
		return sessionInfo.getProperties();
	}
	
	

   	private boolean stringIsNullOrNotEmpty(String str)
	{
		// Returns false only for a non-null string of length zero. Null counts as acceptable, so a
		// setter called with null assigns it.
		if (str != null && str.length() <= 0) {
			return false;
		}
		return true;
	}


    /**
     * Helper method to bring the mail attribute names used in the jrun.xml 
     * into cannonical form.
     */
	private static String connonicalizeMailAttributeName(String in)
	{
		in = in.trim();

		//
		// Convert attributes to lower-case. 
		//
		in = in.toLowerCase();
		
		// The separators are removed from the bytes of the default charset. arrayOut has the
		// input's length, so it cannot overflow, and j counts the bytes kept.
		byte[] arrayIn	= in.getBytes();
		byte[] arrayOut	= new byte[arrayIn.length];

		// 
		// Removing these separator chars: "_", "-" and " "
		//
		int j = 0;
		for (int i = 0; i < arrayIn.length; i++) {
			if (arrayIn[i] == '_' || arrayIn[i] == '-' || arrayIn[i] == ' ')	continue;
			arrayOut[j++] = arrayIn[i];
		}
		// Only the first j bytes are decoded, so the unused tail of arrayOut is dropped.
		return new String(arrayOut, 0, j);
	}
}
