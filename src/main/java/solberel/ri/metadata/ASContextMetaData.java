package solberel.ri.metadata;

import solberel.xml.XMLMetaData;

/**
 * This class represents the as-context element in sun-j2ee-ri.xml
 *
 */
public class ASContextMetaData extends XMLMetaData {

	/**
	 * Listed values for auth-method. authMethod itself has no default and stays null until set.
	 */
	public static final String[] authMethod_values = new String[] {"none", "username_password"};

	private String authMethod;

	// default is "default"
	private String realm = "default";

	// default is "false"
	private boolean required; 

	public ASContextMetaData() {
		addAcronym("AS");
	}

	public String getAuthMethod() {
		return authMethod;
	}

	public String getRealm() {
		return realm;
	}

	public boolean getRequired() {
		return required;
	}

}
