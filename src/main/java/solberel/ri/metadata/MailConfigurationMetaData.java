package solberel.ri.metadata;

import solberel.xml.XMLMetaData;

/**
 * A &lt;mail-configuration&gt; of an RI resource reference: the sender and the mail host.
 */
public class MailConfigurationMetaData extends XMLMetaData {
	/**
	 * All three are null until filled; this class has no setters.
	 */
	private String name;
	private String mailFrom;
	private String mailHost;

	public String getName() {
		return name;
	}

	public String getMailFrom() {
		return mailFrom;
	}

	public String getMailHost() {
		return mailHost;
	}
}
