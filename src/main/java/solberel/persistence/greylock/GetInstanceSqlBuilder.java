package solberel.persistence.greylock;

import solberel.util.StringUtils;

/**
 * Builds the queries that read instances of one type from its view; the first column of each
 * is the instance name ("type|instance").
 */
public class GetInstanceSqlBuilder{

	private CFODBMetaData _metaData;

	public GetInstanceSqlBuilder(CFODBMetaData metaData){
		_metaData = metaData;
	}

	public String getFindAllSql(){
		return "SELECT \"JRunID\" FROM " + _metaData.getName().getQuotedViewName();
	}

	public String getFindInstSql(String name){
		// The name goes into the SQL as a string literal, so its apostrophes are escaped first.
		return "SELECT * FROM " + _metaData.getName().getQuotedViewName()
			+ " WHERE \"JRunID\" = '" + StringUtils.escapeApostrophe(name) + "'";
	}
}
