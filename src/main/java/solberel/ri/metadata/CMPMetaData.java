/*
 * Read-only holder for the cmp element: two table flags and a data source JNDI name, exposed only
 * by getters.
 */
package solberel.ri.metadata;

import solberel.xml.XMLMetaData;

/**
 * This class represents the cmp element in sun-j2ee-ri.xml
 *
 */
public class CMPMetaData extends XMLMetaData {

	/**
	 * Both flags read false unless set otherwise.
	 */
	private boolean createTableDeploy = false;
	private boolean deleteTableUndeploy = false;

	private String dsJNDIName;

	public CMPMetaData() {
		addAcronym("CMP");
		addAcronym("JNDI");
	}

	public boolean getCreateTableDeploy() {
		return createTableDeploy;
	}

	public boolean getDeleteTableUndeploy() {
		return deleteTableUndeploy;
	}

	public String getDSJNDIName() {
		return dsJNDIName;
	}

}
