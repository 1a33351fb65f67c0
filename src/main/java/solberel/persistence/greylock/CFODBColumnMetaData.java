package solberel.persistence.greylock;

/**
 * What a type's metadata knows of one stored property (see DBPropertyDef for the ref types).
 */
public class CFODBColumnMetaData{

	private String _columnName;
	private boolean _indexed;
	private int _refType;
	private String _foreignKeyTable;
	private boolean _arrayed;
	private int _jdbcDataType;

	public String getColumnName(){
		return _columnName;
	}

	public void setColumnName(String columnName){
		_columnName = columnName;
	}

	public String getQuotedColumnName(){
		// A quoted identifier keeps its case, so the name must match the column exactly as
		// created.
		return "\"" + _columnName + "\"";
	}

	public boolean isIndexed(){
		return _indexed;
	}

	public void setIsIndexed(boolean indexed){
		_indexed = indexed;
	}

	public int getRefType(){
		return _refType;
	}

	public void setRefType(int refType){
		_refType = refType;
	}

	/**
	 * The name of the type that an embedded or referenced instance belongs to.
	 */
	public String getForeignKeyTable(){
		return _foreignKeyTable;
	}

	public void setForeignKeyTable(String foreignKeyTable){
		_foreignKeyTable = foreignKeyTable;
	}

	public boolean isArray(){
		return _arrayed;
	}

	public void setArrayed(boolean arrayed){
		_arrayed = arrayed;
	}

	public int getJdbcDataType(){
		return _jdbcDataType;
	}

	public void setJdbcDataType(int jdbcDataType){
		_jdbcDataType = jdbcDataType;
	}

	public boolean isForeignKey(){
		// Ref types 3 (embedded) and 4 (referenced) hold instances; a primitive, 1, is neither.
		return _refType == 3 || _refType == 4;
	}

	/**
	 * Every property column is made without NOT NULL.
	 */
	public boolean isNullable(){
		return true;
	}

	public String quoteIfString(Object o) throws Exception{
		return JDBCUtils.quoteIfString(o);
	}
}
