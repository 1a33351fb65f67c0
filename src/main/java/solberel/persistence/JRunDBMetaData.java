package solberel.persistence;

import solberel.util.RB;

/**
 * What the persistence layer knows of the databases it runs on: the vendor key of a JDBC
 * database product name, and each vendor's SQL types for the Java types of stored properties.
 */
public class JRunDBMetaData{

	/**
	 * Product name prefix and vendor key. PostgreSQL takes the plain SQL-92 path of Pointbase.
	 */
	private static final String[][] VENDORS = {
		{"Oracle", "oracle"},
		{"Microsoft SQL Server", "sqlserver"},
		{"PointBase", "pointbase"},
		{"PostgreSQL", "pointbase"}};

	/**
	 * A Java class name, then its SQL type for oracle, sqlserver and pointbase.
	 */
	private static final String[][] TYPES = {
		{"java.lang.String", "VARCHAR2(254)", "VARCHAR(254)", "VARCHAR(254)"},
		{"java.lang.Integer", "NUMBER(10)", "INT", "INTEGER"},
		{"java.lang.Long", "NUMBER(19)", "BIGINT", "BIGINT"},
		{"java.lang.Short", "NUMBER(5)", "SMALLINT", "SMALLINT"},
		{"java.lang.Byte", "NUMBER(3)", "TINYINT", "SMALLINT"},
		{"java.lang.Float", "REAL", "REAL", "REAL"},
		{"java.lang.Double", "DOUBLE PRECISION", "FLOAT", "DOUBLE PRECISION"},
		{"java.lang.Boolean", "NUMBER(1)", "SMALLINT", "SMALLINT"},
		{"java.lang.Character", "CHAR(1)", "CHAR(1)", "CHAR(1)"},
		{"java.util.Date", "DATE", "DATETIME", "DATE"},
		{"[B", "BLOB", "IMAGE", "BLOB"}};

	/**
	 * Index 0 stands for the TYPES column of Java class names, so it has no vendor;
	 * getTypeMappingMetaData starts at 1 to skip its null.
	 */
	private static final String[] COLUMNS = {null, "oracle", "sqlserver", "pointbase"};

	public static JRunDBMetaData createJRunDBMetaData(){
		return new JRunDBMetaData();
	}

	/**
	 * The vendor key of a product name as DatabaseMetaData gives it, or null for an unknown one.
	 */
	public String getODBName(String productName){
		// The first matching prefix wins, so a name sharing a prefix with a longer one must come
		// after it. A null product name matches nothing and gives null.
		for (int i = 0; i < VENDORS.length; i++){
			if (productName != null && productName.startsWith(VENDORS[i][0])){
				return VENDORS[i][1];
			}
		}
		return null;
	}

	public TypeMappingMetaData getTypeMappingMetaData(String vendor){
		// The index found is the vendor's TYPES column, so COLUMNS must keep the order of the SQL
		// types in each TYPES row. A null or unknown vendor reaches the exception.
		for (int i = 1; i < COLUMNS.length; i++){
			if (COLUMNS[i].equals(vendor)){
				return new TypeMappingMetaData(i);
			}
		}
		throw new IllegalArgumentException(RB.getString(this, "JRunDBMetaData.UnsupportedDatabase", vendor));
	}

	/**
	 * One vendor's Java to SQL type mapping.
	 */
	public static class TypeMappingMetaData{

		private int _column;

		TypeMappingMetaData(int column){
			_column = column;
		}

		/**
		 * Whether a column may be declared with an explicit NULL; the plain SQL-92 path (pointbase)
		 * writes none, the standard having NOT NULL only.
		 */
		public boolean supportsNullConstraints(){
			return !"pointbase".equals(COLUMNS[_column]);
		}

		/**
		 * The SQL type for the class, or null for a class with no mapping.
		 */
		public String getSQLTypeForJavaType(Class c){
			for (int i = 0; i < TYPES.length; i++){
				// Matched by exact class name, so a subclass or a primitive class such as
				// int.class gets null; a null class throws.
				if (TYPES[i][0].equals(c.getName())){
					return TYPES[i][_column];
				}
			}
			return null;
		}
	}
}
