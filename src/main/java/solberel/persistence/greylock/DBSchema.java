package solberel.persistence.greylock;

import java.sql.Connection;

/**
 * The DDL of one database vendor: the base tables, and the tables, views, indexes and join tables
 * of the user types. Arguments named q... are quoted identifiers.
 */
public interface DBSchema{

	public boolean exists(Connection con) throws Exception;

	public void createDefaultTables(Connection con) throws Exception;

	public void dropAll(Connection con) throws Exception;

	public void dropView(String qView, Connection con) throws Exception;

	/**
	 * idSuffix must be the value the index was created with, as it is part of the index name.
	 */
	public void dropIndex(String qTable, String qCol, Integer idSuffix, Connection con) throws Exception;

	public void deleteColumn(String qCol, String qTable, Connection con) throws Exception;

	public void addColumn(String qCol, String qTable, String sqlType, Connection con) throws Exception;

	public String getDropTableSQL(String name);

	public String getDropViewSQL(String qView);

	public String getCreateJRunJoinSQL(String joinTable);

	/**
	 * Unlike the q... arguments, table and prop are plain, unquoted names.
	 */
	public String getCreateIndexSQL(String table, String prop, Long idSuffix);
}
