package solberel.persistence.greylock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The definition of one property of a type. Its relation (ref type) is 1 for a primitive value,
 * 3 for an embedded and 4 for a referenced instance of another type (the DBTypeDef); a primitive
 * has a private type code, one of the values of _jdbcTypes.
 */
public class DBPropertyDef{

	/**
	 * Java class name to private type code.
	 */
	public static Map _jdbcTypes = new HashMap();

	static{
		String[] names = {"java.lang.String", "java.lang.Integer", "java.lang.Long", "[B",
			"java.lang.Short", "java.lang.Byte", "java.util.Date", "java.lang.Float",
			"java.lang.Double", "java.lang.Boolean", "java.lang.Character"};
		// Each code belongs to the class name at the same index. Codes must stay distinct, because
		// getTypeClass maps a code back to its class.
		int[] codes = {-60, -20, -30, -90, -15, -5, -80, -40, -50, -10, -70};
		for (int i = 0; i < names.length; i++){
			_jdbcTypes.put(names[i], new Integer(codes[i]));
		}
	}

	private String _name;
	private boolean _array;
	private boolean _searchable;
	/**
	 * A new property is primitive until set otherwise.
	 */
	private int _refType = 1;
	private int _jdbcType;
	private DBTypeDef _dbTypeDef;

	public DBPropertyDef(){
	}

	public String getName(){
		return _name;
	}

	public void setName(String name){
		_name = name;
	}

	public boolean isArray(){
		return _array;
	}

	public void setArray(boolean array){
		_array = array;
	}

	/**
	 * A searchable property gets an index on its column.
	 */
	public boolean isSearchable(){
		return _searchable;
	}

	public void setSearchable(boolean searchable){
		_searchable = searchable;
	}

	public int getRefType(){
		return _refType;
	}

	public void setRefType(int refType){
		_refType = refType;
	}

	public int getJdbcType(){
		return _jdbcType;
	}

	public void setJdbcType(int jdbcType){
		_jdbcType = jdbcType;
	}

	public void setDBTypeDef(DBTypeDef def){
		_dbTypeDef = def;
	}

	/**
	 * Whether the property holds instances of a user type.
	 */
	public boolean isUDT(){
		return _dbTypeDef != null;
	}

	/**
	 * The name of the user type held, or null for a primitive.
	 */
	public String getType(){
		return isUDT() ? _dbTypeDef.getName() : null;
	}

	/**
	 * The Java class of the private type code, or null for an unknown code.
	 */
	public Class getTypeClass(){
		for (Iterator i = _jdbcTypes.entrySet().iterator(); i.hasNext(); ){
			Map.Entry e = (Map.Entry)i.next();
			// An unknown code, including the default 0, matches no entry and gives null.
			if (((Integer)e.getValue()).intValue() == _jdbcType){
				return TypeForge.loadClass((String)e.getKey());
			}
		}
		return null;
	}

	/**
	 * The vendor's SQL type of the column; a user type is stored as the instance id, an Integer.
	 */
	public String getSqlType(){
		// A primitive whose code has no class reaches the mapping with null, which throws there.
		return DBStoreManager.getTypeMappingMetaData().getSQLTypeForJavaType(
			isUDT() ? Integer.class : getTypeClass());
	}

	public static String quoteIfString(Object o) throws Exception{
		return JDBCUtils.quoteIfString(o);
	}
}
