/*
 * Holder for ejb20-cmp settings: two table flags, false by default, and a list of SQL statement
 * entries handed out as an iterator.
 */
package solberel.ri.metadata;

import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * This class represents the ejb20-cmp element in sun-j2ee-ri.xml
 *
 */
public class EJB20CMPMetaData extends XMLMetaData {

	private boolean createTableDeploy = false;
	private boolean deleteTableUndeploy = false;

	private List sqlStatementMetaData;

	public EJB20CMPMetaData() {
		addAcronym("EJB20");
		addAcronym("SQL");
	}

	public boolean getCreateTableDeploy() {
		return createTableDeploy;
	}

	public boolean getDeleteTableUndeploy() {
		return deleteTableUndeploy;
	}

	/**
	 * Returns an iterator over the stored list, so callers see entries in the order they were
	 * stored.
	 */
	public Iterator getSQLStatements() {
		return sqlStatementMetaData.iterator();
	}

}
