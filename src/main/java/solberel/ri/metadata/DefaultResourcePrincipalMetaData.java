package solberel.ri.metadata;

import solberel.xml.XMLMetaData;

/**
 * A &lt;default-resource-principal&gt; of the RI runtime descriptor: the user name and password a
 * resource is connected with.
 */
public class DefaultResourcePrincipalMetaData extends XMLMetaData {
	/**
	 * Both fields are null until filled; this class has no setters.
	 */
	private String name;
	private String password;

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}
}
