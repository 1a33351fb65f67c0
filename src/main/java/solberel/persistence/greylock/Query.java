package solberel.persistence.greylock;

/**
 * A named query over the type views, with "?" for its arguments. An object query's first column
 * is the instance name; any other query returns values of one Java type (a _jdbcTypes key).
 */
public class Query{

	private String _name;
	private String _sql;
	private boolean _object;
	private String _returnType;

	/**
	 * returnType is read only when object is false; an object query may pass null.
	 */
	public Query(String name, String sql, boolean object, String returnType){
		_name = name;
		_sql = sql;
		_object = object;
		_returnType = returnType;
	}

	public String getName(){
		return _name;
	}

	public String getSql(){
		return _sql;
	}

	public boolean isObject(){
		return _object;
	}

	public String getReturnType(){
		return _returnType;
	}
}
