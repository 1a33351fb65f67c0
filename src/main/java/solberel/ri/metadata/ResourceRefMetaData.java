package solberel.ri.metadata;

import solberel.xml.XMLMetaData;

/**
 * A &lt;resource-ref&gt; of the RI runtime descriptor: the JNDI name a resource reference is bound
 * to, the user and password to connect with, and for mail sessions their configuration.
 */
public class ResourceRefMetaData extends XMLMetaData {
	private String resRefName;
	private String jndiName;
	private DefaultResourcePrincipalMetaData defaultResourcePrincipalMetaData;
	private MailConfigurationMetaData mailConfigurationMetaData;

	public ResourceRefMetaData() {
		addAcronym("JNDI");
	}

	public String getResRefName() {
		return resRefName;
	}

	public String getJNDIName() {
		return jndiName;
	}

	public DefaultResourcePrincipalMetaData getDefaultResourcePrincipalMetaData() {
		return defaultResourcePrincipalMetaData;
	}

	public MailConfigurationMetaData getMailConfigurationMetaData() {
		return mailConfigurationMetaData;
	}

	/**
	 * Called by RefMetaData.init; nothing of a resource reference is derived from other elements.
	 */
	public void init() {
	}
}
