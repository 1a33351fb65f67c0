/*
 * Plain pair of a resource environment reference name and the JNDI name it maps to, both settable
 * and null until set.
 */
package solberel.ri.metadata;

import solberel.xml.XMLMetaData;

public class ResourceEnvRefMetaData extends XMLMetaData {

	private String resourceEnvRefName;
	private String jndiName;

	public String getJNDIName() {
		return jndiName;
	}

	public String getResEnvRefName() {
		return resourceEnvRefName;
	}

	public void setJNDIName(String jndiName) {
		this.jndiName = jndiName;
	}

	public void setResEnvRefName(String resourceRefName) {
		this.resourceEnvRefName = resourceRefName;
	}

}
