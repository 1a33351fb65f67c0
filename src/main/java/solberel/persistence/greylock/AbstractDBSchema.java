/*
 * Builds and runs the DDL of the store's schema, taking column types from the vendor type mapping
 * chosen at construction. Table creation and dropAll queue their statements in a DBInvoker and run
 * them together through execute. Single changes to columns, indexes and views run one statement at
 * a time through run. Names arrive either quoted or bare; unquote and
 * StringUtils.surroundWithQuotes convert between the two, so creating and dropping produce the
 * same identifier. The presence of "jrun_types" is taken to mean that the whole schema exists.
 */
package solberel.persistence.greylock;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import solberel.persistence.JRunDBMetaData;
import solberel.util.StringUtils;

/**
 * The DDL of the store in quoted identifiers and the vendor's SQL types: the base tables
 * "jrun_types", "jrun_props", "jrun_insts" and the sequencers' "jrun_sequences", and for each
 * user type its table, view, indexes and join tables.
 */
public abstract class AbstractDBSchema implements DBSchema{

	/**
	 * These are dropped last by dropAll, after the per-type tables that are found by reading
	 * jrun_types and jrun_props.
	 */
	private static final String[] BASE_TABLES = {"jrun_props", "jrun_insts", "jrun_types", "jrun_sequences"};

	private String _dbVendor;
	private JRunDBMetaData.TypeMappingMetaData _types;

	public AbstractDBSchema(String dbVendor) throws Exception{
		_dbVendor = dbVendor;
		// An unsupported vendor throws IllegalArgumentException here, so no schema object is built
		// for it.
		_types = JRunDBMetaData.createJRunDBMetaData().getTypeMappingMetaData(dbVendor);
	}

	public boolean exists(Connection con) throws Exception{
		return exists("jrun_types", con);
	}

	private static boolean exists(String table, Connection con) throws Exception{
		ResultSet rs = con.getMetaData().getTables(null, null, table, null);
		try{
			// Any matching row counts as the table existing.
			return DBUtils.next(rs);
		}finally{
			DBUtils.close(rs);
		}
	}

	public void createDefaultTables(Connection con) throws Exception{
		// The integer column text ends in ", " so the next column can follow it directly.
		String integer = _types.getSQLTypeForJavaType(Integer.class) + " NOT NULL, ";
		String string = _types.getSQLTypeForJavaType(String.class);
		// The pointbase mapping writes no explicit NULL, so nullable columns there carry just
		// their type.
		String nullString = string + (_types.supportsNullConstraints() ? " NULL" : "");
		DBInvoker dbi = DBInvokerFactory.getInvoker(_dbVendor);
		dbi.append("CREATE TABLE \"jrun_types\" (\"typeID\" " + integer + "\"name\" " + string + " NOT NULL, \"parent\" " + nullString + ")");
		dbi.append("CREATE TABLE \"jrun_props\" (\"typeID\" " + integer + "\"relationID\" " + integer + "\"name\" " + string
			+ " NOT NULL, \"arrayed\" " + integer + "\"searchable\" " + integer + "\"propertyTypeID\" " + integer.substring(0, integer.length() - 2) + ")");
		dbi.append("CREATE TABLE \"jrun_insts\" (\"typeID\" " + integer + "\"instanceID\" " + integer + "\"name\" " + nullString + ")");
		dbi.append("CREATE TABLE \"jrun_sequences\" (\"name\" " + string + " NOT NULL, \"value\" "
			+ _types.getSQLTypeForJavaType(Long.class) + " NOT NULL)");
		// The four statements are queued first and run here in the order they were appended.
		dbi.execute(con);
	}

	/**
	 * Drops the views, tables and join tables of every type found in "jrun_types", then the base
	 * tables; nothing when there is no "jrun_types".
	 */
	public void dropAll(Connection con) throws Exception{
		// Without "jrun_types" there is no list of types to drop, so nothing at all is dropped.
		if (!exists(con)) return;
		DBInvoker dbi = DBInvokerFactory.getInvoker(_dbVendor);
		Statement stmt = DBUtils.getStatement(con);
		ResultSet rs = null;
		try{
			rs = DBUtils.executeQuery("SELECT \"name\" FROM \"jrun_types\"", stmt);
			while (DBUtils.next(rs)){
				Name name = new Name(DBUtils.getString(rs, 1));
				// Each type's view is queued before its table.
				dbi.append(getDropViewSQL(name.getQuotedViewName()));
				dbi.append(getDropTableSQL(name.getQuotedTableName()));
			}
			// The first result set is closed before the same statement runs the second query; the
			// finally block then closes the second one.
			DBUtils.close(rs);
			// Join tables are dropped only for properties that match this filter on arrayed and
			// relationID; each name is built from the type name and the property name.
			rs = DBUtils.executeQuery("SELECT \"t\".\"name\", \"p\".\"name\" FROM \"jrun_types\" \"t\", \"jrun_props\" \"p\""
				+ " WHERE \"t\".\"typeID\" = \"p\".\"typeID\" AND \"p\".\"arrayed\" = 1 AND \"p\".\"relationID\" = 4", stmt);
			while (DBUtils.next(rs)){
				dbi.append(getDropTableSQL(TypeForge.getJoinTableName(DBUtils.getString(rs, 1), DBUtils.getString(rs, 2))));
			}
		}finally{
			DBUtils.close(rs);
			DBUtils.close(stmt);
		}
		// The base tables are queued after both queries have finished reading jrun_types and
		// jrun_props.
		for (int t = 0; t < BASE_TABLES.length; t++){
			dbi.append(getDropTableSQL(BASE_TABLES[t]));
		}
		dbi.execute(con);
	}

	/**
	 * Does nothing when there is no such view, as after an earlier drop.
	 */
	public void dropView(String qView, Connection con) throws Exception{
		// The existence check needs the bare name, hence the unquote.
		if (exists(unquote(qView), con)){
			run(getDropViewSQL(qView), con);
		}
	}

	public void dropIndex(String qTable, String qCol, Integer idSuffix, Connection con) throws Exception{
		// The quoted names are unquoted so the index name matches the one getCreateIndexSQL
		// builds: dropIndex("\"a$B\"", "\"name\"", 12) and getCreateIndexSQL("a$B", "name", 12L)
		// both give "a$B_name_12".
		run("DROP INDEX " + StringUtils.surroundWithQuotes(getIndexName(unquote(qTable), unquote(qCol), idSuffix)), con);
	}

	public void deleteColumn(String qCol, String qTable, Connection con) throws Exception{
		run("ALTER TABLE " + qTable + " DROP COLUMN " + qCol, con);
	}

	public void addColumn(String qCol, String qTable, String sqlType, Connection con) throws Exception{
		run("ALTER TABLE " + qTable + " ADD " + qCol + " " + sqlType, con);
	}

	/**
	 * Takes the name quoted or not.
	 */
	public String getDropTableSQL(String name){
		// Unquoting and then quoting makes "t" and "\"t\"" both give DROP TABLE "t".
		return "DROP TABLE " + StringUtils.surroundWithQuotes(unquote(name));
	}

	public String getDropViewSQL(String qView){
		return "DROP VIEW " + qView;
	}

	public String getCreateJRunJoinSQL(String joinTable){
		String integer = _types.getSQLTypeForJavaType(Integer.class) + " NOT NULL";
		return "CREATE TABLE " + StringUtils.surroundWithQuotes(joinTable) + " (\"instanceID\" " + integer + ", \"refID\" " + integer + ")";
	}

	public String getCreateIndexSQL(String table, String prop, Long idSuffix){
		return "CREATE INDEX " + StringUtils.surroundWithQuotes(getIndexName(table, prop, idSuffix))
			+ " ON " + StringUtils.surroundWithQuotes(table) + " (" + StringUtils.surroundWithQuotes(prop) + ")";
	}

	/**
	 * For example "a$B_name_12": table, property and the type id.
	 */
	private static String getIndexName(String table, String prop, Number idSuffix){
		return table + "_" + prop + "_" + idSuffix;
	}

	private static String unquote(String name){
		// A name that starts with a quote is taken to end with one, so the first and last
		// characters are both stripped.
		return name.startsWith("\"") ? name.substring(1, name.length() - 1) : name;
	}

	private static void run(String sql, Connection con) throws Exception{
		// Whatever DBUtils.execute returns is closed at once, since these statements need no
		// result.
		DBUtils.close(DBUtils.execute(sql, con));
	}
}
