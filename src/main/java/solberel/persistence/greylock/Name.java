package solberel.persistence.greylock;

/**
 * Holds a type name and the table, view and key names derived from it by turning "." into "$".
 */
public class Name{

	/**
	 * The table name. This is the typeName with "$" instead of "."
	 */
	private String _tableName;

	/**
	 * The 'nice' (JRun) name of the type.
	 */
	private String _typeName;
	
	/**
	 * The 'nice' (JRun) name of the type's parent.
	 */
	private String _parentType;


	private String _parentTable;

	protected Name(String typeName){
		_typeName = typeName;
		// For example, "x.y.Z" becomes the table "x$y$Z".
		_tableName = swapSeparator(typeName);
	}
	
	protected Name(DBTypeDef tDef){
		this(tDef.getName());
	}

	
	protected String getTableName(){
		return _tableName;
	}

	protected String getQuotedPK(){
		return "\""+ getPK() + "\"";
	}
	
	protected String getQuotedTableName(){
		return "\"" + getTableName() + "\"";
	}
	
	protected String getTypeName(){
		return _typeName;
	}
	
	protected String getViewName(){
		return _tableName + "_view";
	}

	protected String getQuotedViewName(){
		return "\"" + getViewName() + "\"";
	}
		
	
	protected String getPK(){
		return _tableName + "$JRunID";
	}

	/**
	 * A null parent makes swapSeparator throw a NullPointerException.
	 */
	protected void setParentType(String parent){
		_parentType = parent;
		_parentTable = swapSeparator(parent);
	}

	protected String getParentType(){
		return _parentType;
	}
	
	protected String getParentTable(){
		return _parentTable;
		
	}

	protected static String swapSeparator(String str){
		 return str.replace('.', '$');
	
	
	}
}
