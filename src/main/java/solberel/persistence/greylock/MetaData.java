/*
 * Loads metadata for one type from the types and properties tables: the parent type, and one
 * column description for each property. A static query, built once and shared by all instances,
 * selects every property of a named type with its flags and property type. For some relation kinds
 * it also selects the name of the referenced type. getTypeSQL finishes that query with a quoted
 * literal, and initColumnMap finishes it with a bind parameter. The constructor looks up the
 * parent once the superclass constructor has finished.
 */
package solberel.persistence.greylock;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import solberel.util.StringUtils;

public class MetaData extends CFODBMetaData{

	
	
    String _primKey;
    String _parent;
    int _refType;
    String _tableName;
    /**
     * Shared by all instances and only read after the static block, so appending to it would
     * change every later query.
     */
    static StringBuffer _sql = new StringBuffer();

    // Query for the properties of a type; getTypeSQL appends the quoted type name.
    static{
        // Columns are selected in this order: 1 typeID, 2 relationID, 3 propertyName, 4 arrayed, 5
        // searchable, 6 propertyTypeID, 7 parent, 8 foreignKey. initColumnMap reads them by these
        // positions.
        _sql.append(" SELECT " + "\"a\""); _sql.append("."); _sql.append(StringUtils.surroundWithQuotes("typeID"));
        _sql.append(" , "); _sql.append(StringUtils.surroundWithQuotes("relationID"));
        _sql.append(" , " + "\"b\""); _sql.append("."); _sql.append(StringUtils.surroundWithQuotes("name")); _sql.append(" AS " + "\"propertyName\"" + " , ");
        _sql.append("\"b\"" + "."); _sql.append(StringUtils.surroundWithQuotes("arrayed")); _sql.append(" , " + "\"b\"" + ".");
        _sql.append(StringUtils.surroundWithQuotes("searchable"));  _sql.append(" , " + "\"b\"" + ".");
        _sql.append(StringUtils.surroundWithQuotes("propertyTypeID"));  _sql.append(" , " + "\"a\"" + ".");
        _sql.append(StringUtils.surroundWithQuotes("parent"));
        // The subquery gives the name of the type whose typeID equals the property's
        // propertyTypeID, but only when relationID is 3 or 4; in every other case foreignKey is
        // NULL.
        _sql.append(" , (" + "SELECT DISTINCT " + "\"y\"" + "." + "\"name\"" + " FROM ");
        _sql.append(StringUtils.surroundWithQuotes("jrun_types")); _sql.append(" " + "\"y\""
        + " , "); _sql.append(StringUtils.surroundWithQuotes("jrun_props")); 
		_sql.append(" " + "\"z\"" + " ");
        _sql.append(" WHERE " + "\"y\"" + "."); _sql.append(StringUtils.surroundWithQuotes("typeID")); _sql.append(" = " + "\"b\"" + ".");
        _sql.append(StringUtils.surroundWithQuotes("propertyTypeID"));	    _sql.append(" AND " + "\"b\"" + ".");
        _sql.append(StringUtils.surroundWithQuotes("relationID")); _sql.append(" IN (");
		_sql.append(3); _sql.append(" , "); _sql.append(4);
        _sql.append(") ) as foreignKey ");
        _sql.append(" FROM "); 
		_sql.append(StringUtils.surroundWithQuotes("jrun_props")); 	
		_sql.append(" " + "\"b\"" + " , "); 
		_sql.append(StringUtils.surroundWithQuotes("jrun_types")); 
		_sql.append(" " + "\"a\"");
        _sql.append(" WHERE " + "\"a\"" + "."); _sql.append(StringUtils.surroundWithQuotes("typeID"));  _sql.append(" = " + "\"b\"" + ".");
        _sql.append(StringUtils.surroundWithQuotes("typeID"));  _sql.append(" AND " + "\"a\"" + "."); 
		// The text ends with an equals sign so that the type-name value can be appended after it.
		_sql.append(StringUtils.surroundWithQuotes("name")); _sql.append(" = ");
       
    }

    public MetaData(String typeName, Connection con) throws Exception{
        super(typeName, con);
        setParentName(con);
    }

    void buildInsertSql() throws Exception{

        // The primary-key column is listed first, then addInsertList appends the remaining
        // columns, then the list is closed with a parenthesis.
        StringBuffer sb = getInsertSql();
        sb.append("INSERT INTO ");
        sb.append(StringUtils.surroundWithQuotes(getName().getTableName()));
        sb.append(" ( ");
        sb.append(StringUtils.surroundWithQuotes(getPrimKey()));
        addInsertList(sb);
        sb.append(")");
    }

    
    void setPrimKey(String string) {
    }

   
    /**
     * The table name with a fixed ID suffix, the same form that Name.getPK builds.
     */
    String getPrimKey() {
        return getTableName() + "$JRunID";
    }

    /**
     * Inlines the type name as a single-quoted literal instead of using a bind parameter.
     */
    static String getTypeSQL(String typeName){
        return _sql.toString() + StringUtils.surroundWithSingleQuotes(typeName);
    }

    void setParentName(Connection con) throws Exception{
        String typeSql = "SELECT " + StringUtils.surroundWithQuotes("parent") + " FROM " + StringUtils.surroundWithQuotes("jrun_types") + " WHERE " + 
            StringUtils.surroundWithQuotes("name") + " = ?";
        PreparedStatement parentStmt = null;
        ResultSet parentRS = null;
        try{
            parentStmt = con.prepareStatement(typeSql);
            // "name" holds the type name ("a.B"), not the table name ("a$B").
            parentStmt.setString(1, getTypeName());
            parentRS = parentStmt.executeQuery();
       
            while(DBUtils.next(parentRS)){
                String parent = DBUtils.getString(parentRS, 1);
                // A SQL NULL, or the text "null" in any letter case, leaves the parent unset. If
                // several rows match, the last usable one wins.
                if (parent != null && !parent.equalsIgnoreCase("null")){
                    getName().setParentType(parent);
                }
            }
        }finally{
            DBUtils.close(parentRS);
            DBUtils.close(parentStmt);
        }

    }

    void initColumnMap(Connection con) throws Exception{
	
	ResultSet rs =null;
	PreparedStatement stmt = null;
	try{
	    // Runs the same query as getTypeSQL, but binds the type name to a trailing parameter.
	    stmt = con.prepareStatement(_sql.toString() + "?");
	    stmt.setString(1, getTypeName());
	    rs= stmt.executeQuery();
	    while(DBUtils.next(rs)){
		int refType = DBUtils.getInt(rs, 2);
				String propName = DBUtils.getString(rs, 3);
        		boolean arrayed = DBUtils.getBoolean(rs, 4);
        		boolean searchable =  DBUtils.getBoolean(rs, 5);
        		int dataType = DBUtils.getInt(rs, 6);
		String forKeyTab =  DBUtils.getString(rs, 8);
			CFODBColumnMetaData metaData = new CFODBColumnMetaData();
			metaData.setColumnName(propName);
                	metaData.setIsIndexed(searchable);
                	metaData.setRefType(refType);
                	metaData.setForeignKeyTable(forKeyTab);
			metaData.setArrayed(arrayed);
	                // Only properties that are not foreign keys take their JDBC type from column
	                // 6; foreign keys keep the referenced type name from column 8.
	                if (!metaData.isForeignKey()){
                	    metaData.setJdbcDataType(dataType);
                	}
	                getColumnsMetaData().put(propName,metaData);
        	}
	}finally{
		 DBUtils.close(rs);
		DBUtils.close(stmt);
	}
	}

}
