package solberel.persistence.greylock;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

import solberel.util.OrderedHashMap;
import solberel.util.StringUtils;
import solberel.util.Trace;

/**
 * Persistence layer to manage instances of a jrun type
 */

public class InstanceForge extends DBStoreManager implements ObjectPersistence {
    
    
    //SQL constants
    /**
     * SELECT "instanceID" FROM "jrun_insts" WHERE "name" = 
     */
    public static final String GET_INSTANCE_ID_SQL = 
	"SELECT \"instanceID\" FROM \"jrun_insts\" WHERE \"name\" = ";
    
    /**
     * SELECT "name" FROM "jrun_insts" WHERE "name" IS NOT NULL AND
     * "instanceID" = 
     */
    public static final String GET_INSTANCE_NAME_SQL= 
	"SELECT \"name\" FROM \"jrun_insts\" WHERE \"name\" IS NOT NULL AND \"instanceID\" = ";
    
    /**
     * SELECT "name" FROM "jrun_insts" WHERE "name" = 
     */
    public static final String GET_INSTANCE_NAME_BY_NAME_SQL= 
	"SELECT \"name\" FROM \"jrun_insts\" WHERE \"name\" = ";
    
    /**
     * DELETE FROM "jrun_insts" WHERE "typeID" = (SELECT "typeID"
     * FROM "jrun_types" WHERE "name" =
     */
    public static final String  DELETE_INSTANCES_BY_TYPE_SQL = 
	"DELETE FROM \"jrun_insts\" WHERE \"typeID\" = (SELECT \"typeID\" FROM \"jrun_types\" WHERE \"name\" = ";
    
    //instance variable
    private DBForgeFactory forgeFactory;
    private Name _name;
    private DBInvoker _dbInvoker;
    private int  _typeID;
    private GetInstanceSqlBuilder _getInstsqlBuilder;
    private CFODBMetaData _cfodbMetaData;
    private DBTypeDef _typeDef;
 
    /**
     * This class is constructed when an instance of the forge is
     * desired.
     * @param typeName type of forge desired
     */
    protected InstanceForge(DBForgeFactory forgeFactory, Connection con,
    		String typeName, CFODBMetaData metadata) throws Exception, NoSuchTypeException{
    	// The order matters: _name must be set before setTypeID looks up the type by name, and the
    	// metadata must be set before the SQL builder is made from it.
    	super(con);
    	this.forgeFactory = forgeFactory;
		_name = new Name(typeName);
		_dbInvoker = DBInvokerFactory.getInvoker(DBStoreManager.getDBVendor());
		setTypeID(con);
		setCFODBMetaData(metadata);
		 _getInstsqlBuilder  = new GetInstanceSqlBuilder(getMetaData());
    }
    
    protected InstanceForge getInstanceForge(String name, Connection con)
    		throws Exception, NoSuchTypeException{
    	return forgeFactory.getInstanceForge(name, con);
    }
    
    protected CFODBMetaData getMetaData(String name, Connection con)
    		throws Exception, NoSuchTypeException{
    	return forgeFactory.getInstanceForge(name, con).getMetaData();
    }
    
    /**
     * Return the CFODBMetaData of this type
     * @return
     */
    private CFODBMetaData getMetaData(){
    	return _cfodbMetaData;
    }
    
    private void setDBTypeDef(DBTypeDef def){
    	_typeDef = def;
    }
    
    private DBTypeDef getDBTypeDef(){
    	return _typeDef;
    }
    /**
     * Set the metadata
     * @param md metadata of this type
     */
    private void setCFODBMetaData(CFODBMetaData md){
    	_cfodbMetaData = md;
    }
    
    private int getTypeID(){
    	return _typeID;
    }
    
    /**
     * Return the GetInstanceSqlBuilder object 
     */
    private GetInstanceSqlBuilder getInstSqlBuilder(){
		return _getInstsqlBuilder;
    }
    
    /**
     * looks up and stores the type id of this type
     */
    private void setTypeID(Connection con) throws NoSuchTypeException,Exception{
    	_typeID =  TypeForge.getTypeID(getTypeName(), con);
    }
    
    public String getTypeName(){
        return getName().getTypeName();
    }
    
    /**
     * get the view name
     */
    private String getViewName(){
		return getName().getViewName();
    }
    
    /**
     * get the table name
     */
    private String getTableName(){
		return getName().getTableName();
    }
    
    /**
     * get the name of this type
     */
    private Name getName(){
		return _name;
    }
    
    /**
     * Let the sequencer worry about how an id is generated.
     */
    private synchronized long getNextID() throws Exception {
        return forgeFactory.getSequencer().getNext();
    }
    
    public void createInstance(Map mp, Connection con) throws Exception {
    	JDBCUtils.isValidMap(mp);
        DBInvoker dbInvoker = DBStoreManager.getDBInvoker();
        // The id is drawn before any SQL is built. Every row of the type chain is appended to one
        // invoker and executed once.
        long instanceID = getNextID();
        createInstance(mp,dbInvoker, con, instanceID);
        //execute the SQL statements
        dbInvoker.execute(con);
    }
    
    /**
     * Finds the instance id given the column name and the columns's value.
     */
    private static Object getInstanceID(CFODBMetaData metaData,
			    String colName, Object key, Connection con) throws Exception {
		// String keys are matched against the instance name in "jrun_insts"; Long keys are matched
		// against the table's $JRunID column. Any other key type throws
		// InvalidPrimaryKeyTypeException, and a null key fails on getClass.
		if (key instanceof String)
		    return new Long(getInstanceID(metaData, colName, (String)key,
							      con));
		else if (key instanceof Long) {
		    return new Long(getInstanceID(metaData, colName, ((Long)key).longValue(),
							      con));

		} else {
		    throw new InvalidPrimaryKeyTypeException(metaData.getName().getTypeName(),
							     colName,key.getClass().getName());
		}
    }
    
    /**
     * Returns the instance id given the instance name
     * @param name instance name
     */
    private static int getInstanceID (String name, Connection con) throws Exception {
    	// A null name is concatenated as the text null inside the quotes.
    	String query = GET_INSTANCE_ID_SQL + "'"
    			+ (name == null ? null : StringUtils.escapeApostrophe(name)) + "'";
    	return getInt(query, con);
    }
    
    /**
     * Run the getInstanceID query
     */
    private static int getInstanceID(CFODBMetaData type, String colName,
								long primKey, Connection con)
		throws Exception {
		String tableName = type.getName().getTableName();
		
		String query = 
			"SELECT \"" + colName + "\" FROM \"" + tableName + "\" WHERE " + 
			StringUtils.surroundWithQuotes(tableName + "$JRunID") + " = " + primKey;
		return getInt(query, con);
    }
    
    /**
     * Run the query to get the instance id.
     */
    private static int getInstanceID(CFODBMetaData md, String colName,
								String instanceName, Connection con)
		throws Exception {
		StringBuffer sb  = new StringBuffer();
		sb.append("SELECT \"" + colName + "\" FROM ");
		sb.append(md.getName().getQuotedTableName());
		sb.append(" , ");
		sb.append(StringUtils.surroundWithQuotes("jrun_insts"));
		sb.append(" WHERE ");
		sb.append(StringUtils.surroundWithQuotes("jrun_insts"));
		sb.append(".");
		sb.append(StringUtils.surroundWithQuotes("name"));
		sb.append(" = '");
		sb.append(StringUtils.escapeApostrophe(instanceName));
		sb.append("' AND ");
		sb.append(StringUtils.surroundWithQuotes(md.getPrimKey()));
		sb.append(" = ");
		sb.append(StringUtils.surroundWithQuotes("jrun_insts"));
		sb.append(".");
		sb.append(StringUtils.surroundWithQuotes("instanceID"));
		return getInt(sb.toString(), con);
    }
    
    /**
     * Given a query returns the first
     * int found. If there is no row found it returns
     * -1
     */
    private static int getInt(String query, Connection con)
	throws Exception {
  		Statement stmt = DBUtils.getStatement(con);
  		ResultSet rs = null;
  		try {
		    rs = DBUtils.executeQuery(query, stmt);
		    // Only the first row is read. With no row the result is -1, which callers treat as not
		    // found.
		    if (DBUtils.next(rs)) return DBUtils.getInt(rs, 1);
  		} finally {
		    DBUtils.close(stmt);
		    DBUtils.close(rs);
  		}
  		return -1;
    }
    
    /**
     * Method to take the instance name out of the map.
     */
    private void removeID(Map mp){
		mp.remove("JRunID");
    }
    
    /**
     * Appends the SQL to insert the instance, its rows in the parent
     * types' tables and its arrayed properties. <br>
     * @param mp map of the instance
     * @param invoker SQL statements
     * @param con connection
     */
    protected void createInstance(Map mp, DBInvoker invoker, Connection con, long instanceID)
		throws Exception {
		StringBuffer sb = new StringBuffer();
		JDBCUtils.isValidMap(mp);
		String instanceName = getID(mp);
		// append the basic insert statement
		sb.append("INSERT INTO ");
		sb.append(StringUtils.surroundWithQuotes("jrun_insts"));
		sb.append(" ( \"typeID\" , \"instanceID\" , \"name\" ) VALUES (");
		sb.append(this.getTypeID());
		sb.append(",");
		sb.append(instanceID);
		sb.append(",");
		sb.append(StringUtils.quoteIfNotNull(instanceName));
		sb.append(")");
		invoker.append(sb.toString());
		
		// Insert the identifying columns for the base instance
		String parent;
		if ((parent=getMetaData().getParentType())!=null){
		    // The parent forge's own createInstance reads the name through getID, so with JRunID
		    // removed it inserts its "jrun_insts" row under the same instanceID with a NULL name.
		    // Only the most-derived type's row carries the name, which is why name lookups filter
		    // on "name" IS NOT NULL. The entry is put back afterwards so the caller's map is left
		    // as it was.
		    Object strID = mp.get("JRunID");
		    removeID(mp);
		    // The parent's statements are appended before this type's row, so the parent-table
		    // rows are inserted first within the single batch.
		    getInstanceForge(parent, con).createInstance(mp, invoker,con,instanceID);
		    mp.put("JRunID", strID);
	    }
		sb.setLength(0);
		sb.append(getMetaData().getInsertSql());
		sb.append(" VALUES (");
		Iterator itr = getMetaData().getColumnsMetaData().keySet().iterator();
		//append the instanceID.
		sb.append(instanceID);
		sb.append(",");
		while (itr.hasNext()){
	    String column = (String)itr.next();
	    CFODBColumnMetaData pDef = getMetaData().getColumnMetaData(column);
			if(Trace.persistence){
				Trace.trace("Column: " + column);
			}
	    if (pDef.isForeignKey()){
			Object colVal = mp.get(column);
			
			// Only non-array foreign keys with reference type 4 add a value to this row. Arrayed
			// ones become join rows through ArrayHandler.
			if (pDef.getRefType()== 4){
				if (pDef.isArray()){
				    //if one treats array as a one to many relation ship
					ArrayHandler.setArray(getMetaData().getTypeName(),
										  column, instanceID,
										  (List)colVal, invoker);
				} else {
				    String id = null;
				    try {
						// An InvalidInstancePKException leaves id null. StringBuffer writes that
						// as the bare word null, which the SQL reads as NULL. An unknown but valid
						// key comes back as " NULL " if the column is nullable; otherwise
						// getRefInstanceId throws.
						InstancePK pk = colVal instanceof InstancePK ? (InstancePK)colVal : new InstancePK((String)colVal);
						id = getRefInstanceId(con,pk,pDef);
					} catch (InstancePK.InvalidInstancePKException e){
						/*do nothing*/
					}
				    sb.append(id);
						sb.append(",");
				}
			}
	    } else {
				// Every non-foreign column must be present in the map, even with a null value.
				// Otherwise the insert is refused.
				if (!mp.containsKey(column))
				    throw new DBPropertyNotFoundException(this,getTypeName(), column);
			
				Object colVal = mp.get(column);
			
				pDef = getMetaData().getColumnMetaData(column);
			
				if (pDef == null)
				    throw new DBPropertyNotFoundException(this,getTypeName(), column);
	
				sb.append(pDef.quoteIfString(colVal));
				sb.append(",");
	    }
		}
		//remove the last  ","
		sb.deleteCharAt(sb.length()-1);
		sb.append(") ");
		invoker.append(sb.toString());
  }
    
    /**
     * Returns the names of the instances found by the builder's find-all query.
     * @param con
     * @return
     * @throws Exception
     */
    public Collection findAll( Connection con)throws Exception {
	String sql   =    getInstSqlBuilder().getFindAllSql();
		Vector vec  =  new Vector();
		Statement stmt =  DBUtils.getStatement(con);
		ResultSet rs =  null;
		try {
			rs =  DBUtils.executeQuery(sql,stmt);
			while(DBUtils.next(rs)) {
				vec.add(DBUtils.getString(rs,1));
			}
		} finally {
			DBUtils.close(rs);
			DBUtils.close(stmt);
		}
	return vec;
    }
    
    /**
     * Queries the instance name given the id
     * @param id int representing the instance id
     * @param column metadata of the referencing column
     * @return
     * @throws Exception
     */
    private String getInstanceName(Connection con, 
				   		   			int id, CFODBColumnMetaData column)
								   			throws Exception{
		Statement stmt = DBUtils.getStatement(con);
		ResultSet rs = null;
		String name = null;
		try {
			rs = DBUtils.executeQuery(
					GET_INSTANCE_NAME_SQL + id , stmt);
			if (DBUtils.next(rs))
			    name = DBUtils.getString(rs,1);
		} finally {
			DBUtils.close(rs);
			DBUtils.close(stmt);
		}
		// No named row means null. Parent-level rows are never returned, because their name is
		// NULL.
		if (name==null) return null;
		InstancePK pk = new InstancePK(name);
		return pk.getPk();
    }
   
    
    /**
     * Returns the key if an instance with that name exists, otherwise null.
     * @see solberel.persistence.ObjectPersistence
     */
    public InstancePK findInstanceByPrimaryKey(InstancePK key, Connection con)
		throws Exception, NoSuchInstanceException{
    	
		Statement stmt = DBUtils.getStatement(con);
		String sql = GET_INSTANCE_NAME_BY_NAME_SQL + 
		StringUtils.quoteIfNotNull(key.getPk());
		ResultSet rs =  DBUtils.executeQuery(sql,stmt);
		String ret = null;
		if (DBUtils.next(rs))
			ret = DBUtils.getString(rs,1);
		DBUtils.close(stmt);
		DBUtils.close(rs);
		// The caller's key object itself is returned when a row with that name exists.
		if (ret!=null) return key;
		else return null;
    }

    /**
     * Function handles setting the property to the bag.
     * @param list
     * @param rs
     * @param cmd
     */
    private void handleArrayedProperty(List list, ResultSet rs,
				CFODBColumnMetaData cmd)
								throws Exception{
		while (DBUtils.next(rs)){
		    // Each row's first column is the name of one referenced instance.
		    String name = DBUtils.getString(rs,1);
				InstancePK pk = new InstancePK(name);
		    list.add(pk);
		}
    }
    
    /**
     * This method takes in a resultset, the position of is column
     * and tries to find the most specific type to handle the result.
     * @param dataType
     * @param rs
     * @param pos
     * @return
     * @throws Exception
     */
    private Object getPrimitiveResult(int dataType, ResultSet rs, int pos)
		throws Exception{
		// The codes come from the column metadata. Any code not listed is read with getObject.
		// This switch and extractPrimitiveResultSet must map the same codes.
		switch (dataType){
			case -60:
				return DBUtils.getString(rs, pos);
			case -20:
				return DBUtils.getInteger(rs, pos);
			case -30:
				return DBUtils.getLong(rs, pos);
			case -90:
				return DBUtils.getBlob(rs, pos);
			case -15:
				return DBUtils.getShort(rs, pos);
			case -5:
				return DBUtils.getByte(rs, pos);
			case -80:
				return DBUtils.getDate(rs, pos);
			case -40:
				return DBUtils.getFloat(rs, pos);
			case -50:
				return DBUtils.getDouble(rs, pos);
			case -10:
				return DBUtils.getBoolean(rs, pos);
			case -70:
				return DBUtils.getChar(rs, pos);
			default:
				return DBUtils.getObject(rs, pos);
    	}
    }
    
    /**
     * This method will extract all the results from any primitive type in
     * a ResultSet and place the objects into a collection.
     * 
     * @param dataType
     * @param rs
     * @param pos
     * @param ret
     * @throws Exception
     */
    private void extractPrimitiveResultSet(int dataType, ResultSet rs, int pos, Collection ret)
		throws Exception{
		// Adds one value per remaining row, reading the same column each time.
		switch (dataType){
			case -60:
				while (DBUtils.next(rs))
					ret.add(DBUtils.getString(rs, pos));
				break;
			case -20:
				while (DBUtils.next(rs))
					ret.add(DBUtils.getInteger(rs, pos));
				break;
			case -30:
				while (DBUtils.next(rs))
					ret.add(DBUtils.getLong(rs, pos));
				break;
			case -90:
				while (DBUtils.next(rs))
					ret.add(DBUtils.getBlob(rs, pos));
				break;
			case -15:
				while (DBUtils.next(rs))
					ret.add(DBUtils.getShort(rs, pos));
				break;
			case -5:
				while (DBUtils.next(rs))
					ret.add(DBUtils.getByte(rs, pos));
				break;
			case -80:
				while (DBUtils.next(rs))
					ret.add(DBUtils.getDate(rs, pos));
				break;
			case -40:
				while (DBUtils.next(rs))
					ret.add(DBUtils.getFloat(rs, pos));
				break;
			case -50:
				while (DBUtils.next(rs))
					ret.add(DBUtils.getDouble(rs, pos));
				break;
			case -10:
				while (DBUtils.next(rs))
					ret.add(DBUtils.getBoolean(rs, pos));
				break;
			case -70:
				while (DBUtils.next(rs))
					ret.add(DBUtils.getChar(rs, pos));
				break;
			default:
				while (DBUtils.next(rs))
					ret.add(DBUtils.getObject(rs, pos));
    	}
    }
    
    /**
     * Takes a resultset and handles the putting all of the relevant
     * information into the map
     * @param con
     * @param rs
     * @param mp
     * @param type
     * @throws Exception
     */
    private void handleResult(Connection con, ResultSet rs,
    			Map mp, String type) throws Exception{
		String instID;
		// The columns are those of the type whose query gave rs, inherited properties included.
		CFODBMetaData metaData = getMetaData(type, con);
		ResultSetMetaData rsM = DBUtils.getResultSetMetaData(rs);
		int rowCount = 0;
		while(DBUtils.next(rs)){
		    rowCount++;
		    instID = DBUtils.getString(rs,1);
		    if (instID!=null)
					mp.put("JRunID", new InstancePK(instID));
		    int columnCount = DBUtils.getColumnCount(rsM);
	
		    // Column 1 holds the instance name, so the properties start at column 2. A null name
		    // leaves JRunID unset for that row.
		    for (int colIndex = 2; colIndex <= columnCount; colIndex++ ){
				String col = DBUtils.getColumnName(rsM,colIndex );
				CFODBColumnMetaData pDef = metaData.getColumnMetaData(col);

				//skip unknown, arrayed and embedded instance columns
				if (pDef == null ||
					pDef.isArray()   ||
					pDef.getRefType() == 3) continue;
		
				// The reference column holds the referenced instance's id. It is turned back into
				// a name; when no key can be built from it, the property is mapped to null.
				if (pDef.getRefType() == 4){

					int id = DBUtils.getInt(rs,colIndex);
					InstancePK refKey = null;
					try{
						refKey = new InstancePK(getInstanceName(con, id,pDef));
					} catch ( InstancePK.InvalidInstancePKException e){
						/*do nothing*/
					}
					mp.put( col, refKey);
		    }
	
		    //primitive type
			else {
				mp.put(col, getPrimitiveResult(pDef.getJdbcDataType(), rs,colIndex));
		    }
		}
    
    	}
    }

    /**
     * Returns a map which is also a bean
     * @see solberel.persistence.ObjectPersistence
     */
	public Map getInstance(InstancePK pk, Connection con)
			throws Exception, NoSuchInstanceException{
	    return getInstance(pk.getPk(), con);
    }

    /**
     * This method gets the instance whose name is specified by 
     * name
     */
    protected Map getInstance(String name, Connection con)
		throws Exception, NoSuchInstanceException{
		HashMap retMap = new HashMap();
		OrderedHashMap types = new OrderedHashMap();

		Iterator resultIter = null;
		DBInvoker dbi = DBStoreManager.getDBInvoker();

		getInstanceSql(name, con, dbi, types, retMap);
		// Result sets come back in the order the statements were appended. That is the same order
		// in which getInstanceSql put keys into types, so key, target and statement stay paired by
		// position.
		Iterator typesItr = types.keys();
		try {		
	    	resultIter = dbi.executeQuery(con);
			int j = 0;
	    
	    	while (resultIter.hasNext()){
				Statement stmt = (Statement)resultIter.next();
				ResultSet rs = stmt.getResultSet();
				Object key = typesItr.next();
				// Each target is either the shared instance map, keyed by a type name, or an
				// arrayed property's list, keyed by its column metadata.
				Object mp = types.get(j++);
		
				if (mp instanceof Map)
				    handleResult(con,rs,(Map)mp, (String)key);
		
				else if (mp instanceof List)
				    handleArrayedProperty((List)mp,rs, (CFODBColumnMetaData)key);
		
					else throw new Exception();
		
				DBUtils.close(rs);
				DBUtils.close(stmt);
	    	}
		} catch(NoSuchElementException nsee){ /*do nothing*/ }
		// Only a row of the instance itself gives a map: the empty list of an arrayed property does not.
		if (retMap.containsKey("JRunID")) return retMap;
		else return null;
    }
    
    /**
     * Produces a list of sql statements that will query the metadata object.
     * The map will be populated in a specific manner so when the statements
     * for querying is executed the appropriate information gets put into the
     * map. Like wise the list will be populated in a similar manner.
     * @param name
     * @param con
     * @param invoker
     * @param col
     * @param mp
     * @throws Exception
     */
    protected void getInstanceSql(String name, Connection con, DBInvoker invoker, Map col, Map mp)
	throws Exception{
	String sql  	 =   getInstSqlBuilder().getFindInstSql(name);
	getInstanceSql(name,con, invoker, col, mp, sql);
    }

    /**
     * Produces a list of sql statements that will query the metadata object.
     * The map will be populated in a specific manner so when the statements
     * for querying is executed the appropriate information gets put into the
     * map. Like wise the list will be populated in a similar manner.
     * @param name
     * @param con
     * @param invoker
     * @param col
     * @param mp
     * @param sql
     * @throws Exception
     */
    private void getInstanceSql(String name,Connection con,
				DBInvoker invoker, Map col, Map mp, String sql)
		throws Exception, NoSuchInstanceException{
    	
		// The key is registered before its statement is appended, so positions match the order of
		// the invoker's results. Parent types reuse the same map, so inherited columns land in the
		// one result map.
		col.put(getMetaData().getTypeName(), mp);
		invoker.append(sql);
		
		for (Iterator itr = getMetaData().getColumnNames(); itr.hasNext();){
		    String propName = (String)itr.next();
		    CFODBColumnMetaData pDef = getMetaData().getColumnMetaData(propName);
	
			if (pDef.isArray() && 
				pDef.getRefType() == 4){
	
				List list = new ArrayList();
				mp.put(propName, list);
				
				CFODBColumnMetaData md = getMetaData().getColumnMetaData(propName);
				// The list is reachable twice: through the property in mp, and through its column
				// metadata, so that handleArrayedProperty fills the same list.
				col.put(md, list);
	
				String arrayTypeSQL = 
				    ArrayHandler.getArrayTypeSql(getMetaData().getTypeName(),
						 				propName, name);
				invoker.append(arrayTypeSQL);
	    	}
			
		}
		
		if (getMetaData().getParentName() != null){
		    getInstanceForge(getMetaData().getParentType(), con).getInstanceSql(name, con,
										     invoker, col, mp);
		}
    }
    
    /**
     * Updates an instance of the type using the property Map mp. The name is gotten
     * from the map given the id property
     */
    public void updateInstance(Map mp, Connection con)
		throws Exception {
    	JDBCUtils.isValidMap(mp);
    	String iName = getID(mp);
		int instanceID = getInstanceID(iName, con);
		// A missing name makes getInt return -1, so the update is refused before any SQL is built.
		if (instanceID < 1)
			throw new NoSuchInstanceException(iName);
		DBInvoker dbi = DBStoreManager.getDBInvoker();
		getUpdateSql(mp,dbi, con, instanceID);
		//execute all the SQL.
		dbi.execute(con);
    }
    
    private static long getLong(Object obj){
		// Integer values are widened; any other type throws RuntimeException.
		if ( obj instanceof Long )
		    return ((Long)obj).longValue();
		else if ( obj instanceof Integer )
		    return ((Integer)obj).intValue();
		else
		    throw new RuntimeException();
	 }
    
	private static long getLong(int value){
		return value;
	}
	
   /** 
    * This is used as supporting method to updateInstance.
    */
   protected void getUpdateSql(Map mp, DBInvoker dbi,
			Connection con, int instanceID)
		throws Exception{
    	
		Iterator itr = getMetaData().getColumnNames();
		HashMap map = new HashMap();
		HashMap properties = new HashMap();
		StringBuffer sb = new StringBuffer();
		/*
		 * Assemble the SQL for updating the non-array columns of this type's table;
		 * arrays of instances are handed to the ArrayHandler while walking the columns
		 */
		CFODBColumnMetaData pDef  = null;
		boolean multiple  = false;   /*determines when the seperator is placed*/
		while (itr.hasNext()){
	    	String colName   =   (String)itr.next();
	    	pDef = getMetaData().getColumnMetaData(colName);
	    	if (pDef == null)
				throw new DBPropertyNotFoundException(this,getTypeName(), colName);
			// A column missing from the map keeps its stored value. A key present with a null
			// value is written as null.
			if(!mp.containsKey(colName))
				continue;
			
			//if there is more than one update and the current column is not an array
			if(multiple && !pDef.isArray()) sb.append(" , ");
				Object obj = mp.get(colName);
			
			int type   =  pDef.getRefType();
	
			switch(type) {
		
		    /*the column is a primitive type*/
		    case 1:
		    	sb.append(pDef.getQuotedColumnName());
		    	sb.append(" = ");
				sb.append(pDef.quoteIfString(obj));
		    
		    	multiple = true;
		    break;
	
		    /*a column which is a reference to another type*/
		    case 4:
		    	/*handles arrays of instances*/
		    	if (pDef.isArray())	{
				  Object o = null;
		    	  try{
			   		o  = mp.get(colName);
			   		List ls = (List)o;
			   		ArrayHandler.setArray(getMetaData().getTypeName(),
								 colName, instanceID, ls, dbi);
		    	  }	catch ( ClassCastException  e){
		    		  e.printStackTrace();
		    		  throw new InvalidPropertyTypeException(this,
								     new Integer(instanceID).toString(), getTypeName(),
								     colName, List.class.getName(),
								     o.getClass().getName());
				}
		    }	else {
		    	  sb.append(pDef.getQuotedColumnName());
		    	  sb.append(" = ");
				  String id = null;
				  // A non-null reference must be an InstancePK; any other type fails the cast.
				  if (obj != null){
		    	    id=  getRefInstanceId(con,(InstancePK)obj,pDef);
		      		sb.append(id);
				  } else sb.append("NULL");
				    multiple = true;
		    	}
			default: continue;
			} /*end of switch*/
		} /*end of while loop*/
	
		/*if no updates for this inherited type ignore*/
		if (sb.length() != 0)  {
	    	StringBuffer sBuf = new StringBuffer();
	    	sBuf.append(" UPDATE ");
	    	sBuf.append(getName().getQuotedTableName());
	    	sBuf.append(" SET "    );
	    	sBuf.append(sb.toString());
	    	sBuf.append(" WHERE ");
	    	sBuf.append(StringUtils.surroundWithQuotes(getMetaData().getPrimKey()));
	    	sBuf.append(" = ");
	    	sBuf.append(instanceID);
	
	    	dbi.append(sBuf.toString());
		}
	    if(getMetaData().getParentName()!=null)
	    {
	    	getInstanceForge(getMetaData().getParentType(), con).getUpdateSql(mp,dbi,con,instanceID);
	    }
    }
    
   /**
    * Given an instance of a property that is referencing an instance returns
    * the instance id of the referenced instance.
    * @param con
    * @param pk is the instance name pair
    * @param pdf is the metadata for the particular property in question
    * @return
    * @throws Exception
    */
   private String getRefInstanceId(Connection con, InstancePK pk, CFODBColumnMetaData pdf)
   		throws Exception{
   		String name = pk.getPk();
		int id = getInstanceID(name, con);
		/*it does not exist*/
		if (id < 1)	{
			if (!pdf.isNullable())
		    	throw new NoSuchInstanceException(name);
		    return " NULL ";
		}
		return Integer.toString(id);
    }
    
    /**
     * Fetches the results of a query that takes no arguments.
     */
    public Collection findInstances(Query query, Connection con) 
    		throws Exception{
    	Object[] args = new Object[0];    //an argument length of size 0
		return findInstances(query,args,con);
    }
    
    /**
     * Fetches the results of a query with the given arguments.
     */
    public Collection findInstances(Query query, Object[] args, Connection con)
    		throws Exception{
		ArrayList results = new ArrayList();
		findInstances(query,args,results, con);
		return results;
    }
    
    /**
     * Runs the query with its parameters filled in and adds either instance keys
     * or primitive values to the results.
     */
    private void findInstances(Query query, Object[] args, Collection results, Connection con)
    		throws Exception{
		String sql = setParameters(query.getSql(),args);
		if (solberel.util.Trace.persistence) {
		    // This traces the SQL before the parameters are filled in.
		    solberel.util.Trace.trace("InstanceForge.findInstances.Method : " +
						   query.getName() + " sql-> " + query.getSql());
		}
		Statement stmt = null;
		ResultSet rs = null;
		try {
	    	stmt = DBUtils.getStatement(con);
	    	rs = stmt.executeQuery(sql);
	    	// Object queries read column 1 as instance names. Other queries map the declared
	    	// return type to a type code; a return type missing from _jdbcTypes makes the unboxing
	    	// throw NullPointerException.
	    	if (query.isObject()) {
	    		while (DBUtils.next(rs)) {
		    		results.add(new InstancePK(rs.getString(1)));
	    		}    		
			} else {
		    	int dataType = ((Integer)DBPropertyDef._jdbcTypes.get(query.getReturnType())).intValue();
		    	extractPrimitiveResultSet(dataType,rs, 1, results);
		    }
		} finally {
	    	DBUtils.close(rs);
	    	DBUtils.close(stmt);
		}
    }
   
   public static String setParameters(String sql, Object[] args)
   		throws Exception {
	   	StringBuffer buffer = new StringBuffer();
	   	int charIndex  = 0;		//charIndex is used to iterate the string.
		int paramIndex = 0;			//paramIndex is used to keep track of the next parameter in the array.
		boolean inQuotes = false;
		while(charIndex < sql.length()) {
		    char thisChar = sql.charAt(charIndex);
	
			// Doubled apostrophes are copied as a pair and do not change the quote state. For
			// example, 'it''s' enters quotes at the first apostrophe, copies the pair, and leaves
			// at the last one. So a ? inside that literal is kept as text.
			if (thisChar == '\'') {
			    if ((charIndex + 1) < sql.length() && sql.charAt(charIndex + 1) == '\'') { 
					//if the thisChar variable is an apostrophe and there is a matching apostrophe
					//just add it to the buffer and move the charIndex passed the current and replace
					//apostrophes
					buffer.append(thisChar);
					buffer.append(sql.charAt(charIndex + 1));
					charIndex += 2;
					continue;
			    } else {
					/*in quotes*/
					inQuotes = !inQuotes;
					buffer.append(thisChar);
					charIndex++;
					continue;
			    }
			}
	
			// Each ? outside quotes takes the next argument in order. More ? marks than arguments
			// throws ArrayIndexOutOfBoundsException; extra arguments are ignored.
			if(thisChar == '?' && !inQuotes) {
	      		String str =  DBPropertyDef.quoteIfString(args[paramIndex]);
	      		buffer.append(str);
		      	paramIndex++;
			}else
			    buffer.append(thisChar);
				charIndex++;
		    }/*end of while loop*/
		return buffer.toString();
    }

	/**
	* Takes in a type and deletes all of its instances
	*/
	public static void deleteInstances(DBInvoker dbi, DBTypeDef td)
	throws Exception{
	// The constant leaves its subquery open; the closing parenthesis is added here after the
	// quoted type name.
	String sql = DELETE_INSTANCES_BY_TYPE_SQL + "'"
			+ StringUtils.escapeApostrophe(String.valueOf(td.getName())) + "')";
		dbi.append(sql);
	}
    
    /**
     * Deletes an instance given the instance name. The type name and the
     * instance id are looked up first, then the forge of that type deletes it.
     * @see solberel.persistence.ObjectPersistence
     */
    public void deleteInstance(InstancePK pk, Connection con)
		throws Exception, NoSuchInstanceException{
    	
		// The lookup goes by name, so it finds only the named, most-derived "jrun_insts" row. The
		// delete is then done by that row's type's forge, which need not be this one.
		String name = pk.getPk();
		 StringBuffer sql = new StringBuffer();
		 sql.append(" SELECT ");
		 sql.append("\"jrun_types\".");
		 sql.append("\"name\"");
		 sql.append(", ");
		 sql.append("\"jrun_insts\".");
		sql.append("\"instanceID\"");
		sql.append(" FROM ");
		sql.append("\"jrun_insts\"");
		sql.append(",");
		sql.append(" \"jrun_types\"");
		sql.append(" WHERE ");
		sql.append("\"jrun_insts\".");
		sql.append("\"typeID\"");
		sql.append(" = ");
		sql.append("\"jrun_types\".");
		sql.append("\"typeID\"");
		sql.append(" ");
		sql.append(" AND ");
		sql.append("\"jrun_insts\".");
		sql.append("\"name\"");
		sql.append(" = ");
		sql.append("'");
		sql.append(name == null ? null : StringUtils.escapeApostrophe(name));
		sql.append("'");
		
		Statement stmt = null;
		ResultSet rs = null;
		/*values  used  for obtaining info*/
		String typeName= null;
		Long lngID = null;
		
		int exists = 0;
		
		try {
			stmt = DBUtils.getStatement(con);
			rs = DBUtils.executeQuery(sql.toString(), stmt);
				while(DBUtils.next(rs)) {
					exists++;
					typeName = DBUtils.getString(rs, 1);
					lngID = new Long(DBUtils.getInt(rs,2));
				}
		} finally {
			DBUtils.close(stmt);
			DBUtils.close(rs);
		}
		// With several matching rows, the last one read supplies the type and id.
		if (exists == 0) 
				throw new NoSuchInstanceException(name);
		
		DBInvoker dbi = DBStoreManager.getDBInvoker();
		getInstanceForge(typeName, con).deleteInstance(lngID, dbi, con);
		dbi.execute(con);
    }
    
    /**
     * This method will delete the instance given the instance record id.
     */
    protected void deleteInstance(Long id, DBInvoker dbi ,Connection con) throws Exception{
		ArrayList l = new ArrayList();
		l.add(id);
		deleteInstance(l,  dbi , con);
    }
    
    /**
     * This method will delete an instance or list of instances based on their ids,
     * together with their array joins and their rows in the instance table.
     * @param ids ids of the instances
     * @param dbi  is the invoker that is used to for adding SQL statements to
     * @throws Exception
     */
    protected void deleteInstance(List ids,  DBInvoker dbi , Connection con)
		throws Exception{
    	
		// An empty list appends nothing, which avoids an empty IN ().
		if (ids.size() == 0) return;
		List joins = deleteInstanceJoins();
		Iterator  idItr  = null;
	
		StringBuffer sb = new StringBuffer();
		sb.append(" DELETE FROM ");
		sb.append(getMetaData().getQuotedTableName());
		sb.append(" WHERE ");
		sb.append(StringUtils.surroundWithQuotes(getMetaData().getPrimKey()));
		sb.append(" IN (");
			
		StringBuffer xb = new StringBuffer();
		xb.append(" DELETE FROM ");
		xb.append(StringUtils.surroundWithQuotes("jrun_insts"));
		xb.append(" WHERE ");
		xb.append(StringUtils.surroundWithQuotes("instanceID"));
	    xb.append(" IN (");
	    
		idItr = ids.iterator();
		
		while(idItr.hasNext()) {
		    Object id = idItr.next();
		    Iterator iter = joins.iterator();
		    // Each join statement from deleteInstanceJoins must end so that a bare id can be
		    // appended after it.
		    while(iter.hasNext())
				dbi.append((String)iter.next() + id);
			
			// For ids [7, 9] both statements end in IN (7, 9). The join rows go first, then the
			// "jrun_insts" rows, then this type's table rows.
			xb.append(id);
			sb.append(id);
			if(idItr.hasNext()) {
				xb.append(", ");
				sb.append(", ");
			}
		}
	
		xb.append(")");
		sb.append(")");
	
		dbi.append(xb.toString());
		dbi.append(sb.toString());
    }
    
   /**
    * this is used in generating the SQL for deleting property joins which are arrays
    */
    protected List deleteInstanceJoins() throws Exception{
    	
    	List deleteJoins   =  new ArrayList();
		String type   =  getMetaData().getTypeName();
		for(Iterator iter = getMetaData().getRefColumns(); iter.hasNext();){
	    	CFODBColumnMetaData pDef = (CFODBColumnMetaData)iter.next();
			// Only arrayed reference columns have join tables to clear.
			if (pDef.isArray())
				deleteJoins.add(ArrayHandler.getDeleteArraySql(TypeForge.getJoinTableName(type, pDef.getColumnName())));
	    }
		return deleteJoins;
    }
    
    /**
     * Returns a list of IDS given a column and a table
     */
    protected static List getIDS(String column, String typeName, Connection con)
		throws Exception{
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("SELECT ");
		sbuf.append(StringUtils.surroundWithQuotes(column));
		sbuf.append(" FROM ");
		sbuf.append(StringUtils.surroundWithQuotes(typeName));
	
		Statement stmt = null;
		ResultSet rs  = null;
		ArrayList ids = new ArrayList();
		try{	
			stmt = DBUtils.getStatement(con);
			rs = DBUtils.executeQuery(sbuf.toString(), stmt);
			while(DBUtils.next(rs)) {
		    	ids.add(DBUtils.getObject(rs, 1));
			}
			return ids;
		} finally {
	    	DBUtils.close(stmt);
	    	DBUtils.close(rs);
		}
    }

    /**
     * Deletes the rows of the parent type's table and their entries in the
     * instance table, after doing the same for the parent of this type.
     * Only the rows of this type's instances go, not every instance of the parent type.
     * 
     * @param parent
     * @param dbi
     * @throws Exception
     */
    protected void deleteParentInstances(Name parent, DBInvoker dbi, Connection con)
		throws Exception{ 
    	String par  = null;
		// The parent chain is handled first, so the furthest ancestor's deletes are appended
		// earliest.
		if((par  =  getName().getParentType())!=null)
			getInstanceForge(par, con).deleteParentInstances( new Name(par) , 
								    dbi, con);
	
		StringBuffer buf =  new StringBuffer();
		CFODBMetaData parentMD = getMetaData(parent.getTypeName(), con);
		buf.append(" DELETE FROM ");
		buf.append(parent.getQuotedTableName());
		buf.append(" WHERE  ");
		buf.append(StringUtils.surroundWithQuotes(parentMD.getPrimKey()));
		// The subqueries read ids from this type's table, so these statements must run while this
		// type's rows still exist.
		buf.append(" in ( SELECT ");
		buf.append(StringUtils.surroundWithQuotes(getMetaData().getPrimKey()));
		buf.append(" FROM ");
		buf.append(getMetaData().getQuotedTableName());
		buf.append(" ) ");
		
		dbi.append(buf.toString());
		buf.setLength(0);
		buf.append(" DELETE FROM ");
		buf.append(StringUtils.surroundWithQuotes("jrun_insts"));
		buf.append(" WHERE  ");
		buf.append(StringUtils.surroundWithQuotes("jrun_insts"));
		buf.append(".");
		buf.append(StringUtils.surroundWithQuotes("instanceID"));
		buf.append(" in ( SELECT ");
		buf.append(StringUtils.surroundWithQuotes(getMetaData().getPrimKey()));
		buf.append(" FROM ");
		buf.append(getMetaData().getQuotedTableName());
		buf.append(" ) ");
		
		dbi.append(buf.toString());
    }
    
    /**
     * Return the string value of the jrunID from the map
     */
    public static String getID(Map mp){
	// This returns null when JRunID is absent or is not an InstancePK, for example a plain String.
	Object obj = mp.get("JRunID");
		if (obj instanceof InstancePK)
			return ((InstancePK)obj).getPk();
		else
			return null;
    }
    
    public static class DeleteRequiredPropertyException extends DBException {
	private String _typeName;
	private String _colName;
	private String _primaryKeyTypeName;
	private final InstanceForge owner;

	public DeleteRequiredPropertyException(InstanceForge outerInstance,
				String typeName, String colName){
	    owner = outerInstance;
	    _typeName = typeName;
	    _colName  = colName;
	}
	
	public DeleteRequiredPropertyException(InstanceForge outerInstance,
				String typeName,String colName , Throwable th) {
	    super(th);
	    owner = outerInstance; 
	    _typeName = typeName;
	    _colName  = colName;
	}	

	public String getTypeName() {
	    return _typeName;
	}
	
	public String getColName() {
	    return _colName;
	}	
    }
    
    /** Class Def Exceptions */
	
	public static class InvalidPrimaryKeyTypeException extends DBException{
        private String _typeName;
		private String _colName;
		private String _primaryKeyTypeName;
	
		public InvalidPrimaryKeyTypeException(String typeName, String colName, String primaryKeyTypeName){
		    super();
		    _typeName = typeName;
		    _colName  = colName;
		    _primaryKeyTypeName = primaryKeyTypeName;
		}
		
		public InvalidPrimaryKeyTypeException(String typeName,String colName, String primaryKeyTypeName , Throwable th) {
		    super(th);
		    _typeName = typeName;
		    _colName  = colName;
		    _primaryKeyTypeName = primaryKeyTypeName;
		}
	
		public String getTypeName() {
		    return _typeName;
		}
		
		public String getColName() {
		    return _colName;
		}	
		
		public String getPrimaryKeyTypeName() {
		    return _primaryKeyTypeName;
		}	
    }

    public static class DBPropertyNotFoundException extends DBException{
		private String _typeName;
		private String _propName;
		
		private final InstanceForge owner;
		public DBPropertyNotFoundException(InstanceForge outerInstance, String typeName, String propName) {
		    super();
		    owner = outerInstance;
		    _typeName = typeName;
		    _propName = propName;
		}
		
		public DBPropertyNotFoundException(InstanceForge outerInstance, String typeName, String propName, Throwable th) {
		    super(th);
		    owner = outerInstance;
		    _typeName = typeName;
		    _propName = propName;
		}
		
		public String getTypeName() {
		    return _typeName;
		}
		
		public String getPropName() {
		    return _propName;
		}	  
    }
    
    public static class EmbeddedInstanceNotFoundException extends DBException {
		private long _id;
		private String _typeName;
		private String _propName;
				
		private final InstanceForge owner;
		public EmbeddedInstanceNotFoundException(InstanceForge outerInstance,
						 long id, String typeName, String propName) {
		    super();
		    owner = outerInstance;
		    _id = id;
		    _typeName = typeName;
		    _propName = propName;
		}
		
		public EmbeddedInstanceNotFoundException(InstanceForge outerInstance,
						 long id, String typeName, String propName, Throwable th) {
		    super(th);
		    owner = outerInstance;
		    _id = id;
		    _typeName = typeName;
		    _propName = propName;
		}
		
			
		public long getId() {
		    return _id;
		}
		
		public String getTypeName() {
		    return _typeName;
		}
		
		public String getPropName() {
		    return _propName;
		}	  
    }
    
    public static class InvalidPropertyTypeException extends DBException {
		private String _id;
		private String _typeName;
		private String _propName;
		private String _expected;
		private String _actual;
				
		private final InstanceForge owner;
		public InvalidPropertyTypeException(InstanceForge outerInstance,
						String id, String typeName, String propName,
						String expected, String actual) {
		    super();
		    owner = outerInstance;
		    _id   = id;
		    _typeName = typeName;
		    _propName = propName;
		    _actual   = actual;
		    _expected = expected;
		}
			
		public String getId() {
		    return _id;
		}
		
		public String getTypeName() {
		    return _typeName;
		}
		
		public String getPropName() {
		    return _propName;
		}	 

		public String getActual() {
		    return _actual;
		}
		
		public String getExpected() {
		    return _expected;
		}
    }
    

}
