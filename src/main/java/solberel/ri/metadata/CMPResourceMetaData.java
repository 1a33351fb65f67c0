/*
 * Holds one data source JNDI name for the CMP resource, readable only through its getter.
 */
package solberel.ri.metadata;

import solberel.xml.XMLMetaData;

public class CMPResourceMetaData extends XMLMetaData {

	private String dsJNDIName;

	public CMPResourceMetaData() {
		addAcronym("DS");
		addAcronym("JNDI");
	}

	public String getDSJNDIName() {
		return dsJNDIName;
	}

}
