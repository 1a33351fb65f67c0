package solberel.persistence.greylock;

import java.sql.Connection;

import javax.sql.DataSource;

import solberel.persistence.JRunDBMetaData;
import solberel.util.StringUtils;

/**
 * Base of the type and instance stores: learns the database vendor from a first connection and
 * hands out that vendor's invokers, schema and type mapping.
 */
public class DBStoreManager{

	private static JRunDBMetaData _metaData;
	private static String _dbVendor;

	/**
	 * Borrows a connection from the data source only to read the vendor.
	 */
	public DBStoreManager(DataSource ds) throws Exception{
		Connection con = ds.getConnection();
		try{
			// The vendor is read while the connection is open; it goes back to the data source
			// even when that read fails.
			init(con);
		}finally{
			DBUtils.close(con);
		}
	}

	/**
	 * The caller keeps ownership of this connection; it is not closed here.
	 */
	public DBStoreManager(Connection con) throws Exception{
		init(con);
	}

	private static synchronized void init(Connection con) throws Exception{
		// Metadata set earlier through setDBStoreMetaData is kept, not replaced.
		if (_metaData == null){
			_metaData = JRunDBMetaData.createJRunDBMetaData();
		}
		// The vendor is static, so each new store sets it again for all stores.
		_dbVendor = _metaData.getODBName(DBUtils.getVendor(con));
	}

	public static synchronized void setDBStoreMetaData(JRunDBMetaData metaData){
		_metaData = metaData;
	}

	/**
	 * Null until a first store has been constructed.
	 */
	public static String getDBVendor(){
		return _dbVendor;
	}

	/**
	 * A new invoker on every call, so that callers never share collected SQL.
	 */
	public static DBInvoker getDBInvoker() throws Exception{
		return DBInvokerFactory.getInvoker(_dbVendor);
	}

	public static DBSchema getDBSchema() throws Exception{
		return DBSchemaFactory.getDBSchema(_dbVendor);
	}

	public static JRunDBMetaData.TypeMappingMetaData getTypeMappingMetaData(){
		return _metaData.getTypeMappingMetaData(_dbVendor);
	}

	public static String quoteIdentifier(String identifier){
		return StringUtils.surroundWithQuotes(identifier);
	}
}
