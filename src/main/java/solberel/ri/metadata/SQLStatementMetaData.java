package solberel.ri.metadata;

import solberel.xml.XMLMetaData;

/**
 * This class represents the sql element in sun-j2ee-ri.xml
 *
 */
public class SQLStatementMetaData extends XMLMetaData {

	/**
	 * Both fields are null until set.
	 */
	private MethodMetaData methodMetaData;

	private String sql;

	public SQLStatementMetaData() {
		addAcronym("SQL");
	}

	public MethodMetaData getMethodMetaData() {
		return methodMetaData;
	}

	public String getSQL() {
		return sql;
	}

}
