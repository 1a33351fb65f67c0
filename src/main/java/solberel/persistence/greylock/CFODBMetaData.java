package solberel.persistence.greylock;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the store knows of one type, read from "jrun_types" and "jrun_props": its names, its
 * parent, its own properties by name and the INSERT that writes a row of its table.
 */
public abstract class CFODBMetaData{

	private Name _name;
	/**
	 * Insertion order is kept, since addInsertList must list the columns in the order
	 * InstanceForge.createInstance fills them.
	 */
	private Map _columns = new LinkedHashMap();
	private StringBuffer _insertSql = new StringBuffer();

	public CFODBMetaData(String typeName, Connection con) throws Exception{
		_name = new Name(typeName);
		// The columns must be read before the INSERT is built from them. Both overrides run inside
		// this constructor, before a subclass's own field initializers.
		initColumnMap(con);
		buildInsertSql();
	}

	abstract void initColumnMap(Connection con) throws Exception;

	abstract void buildInsertSql() throws Exception;

	abstract String getPrimKey();

	public Name getName(){
		return _name;
	}

	public String getTypeName(){
		return _name.getTypeName();
	}

	public String getTableName(){
		return _name.getTableName();
	}

	public String getQuotedTableName(){
		return _name.getQuotedTableName();
	}

	public String getParentName(){
		return _name.getParentType();
	}

	public String getParentType(){
		return _name.getParentType();
	}

	public Map getColumnsMetaData(){
		return _columns;
	}

	public CFODBColumnMetaData getColumnMetaData(String name){
		return (CFODBColumnMetaData)_columns.get(name);
	}

	public Iterator getColumnNames(){
		return _columns.keySet().iterator();
	}

	/**
	 * The columns that hold embedded or referenced instances.
	 */
	public Iterator getRefColumns(){
		List refs = new ArrayList();
		for (Iterator i = _columns.values().iterator(); i.hasNext(); ){
			CFODBColumnMetaData c = (CFODBColumnMetaData)i.next();
			if (c.isForeignKey()) refs.add(c);
		}
		return refs.iterator();
	}

	public StringBuffer getInsertSql(){
		return _insertSql;
	}

	/**
	 * Appends " , column" for each column that InstanceForge.createInstance gives a value, in the
	 * same order: all but embedded instances and arrays of references.
	 */
	void addInsertList(StringBuffer sb){
		for (Iterator i = _columns.values().iterator(); i.hasNext(); ){
			CFODBColumnMetaData c = (CFODBColumnMetaData)i.next();
			// Embedded instances and arrays of references are left out; a single reference (4, not
			// arrayed) keeps its column.
			if (!c.isForeignKey() || (c.getRefType() == 4 && !c.isArray())){
				sb.append(" , ").append(c.getQuotedColumnName());
			}
		}
	}

	/**
	 * The view of the type's table with the instance name as its first column, "JRunID"; only
	 * the named row of each instance in "jrun_insts" joins, so a parent's view also lists the
	 * instances of its child types.
	 */
	public String createView(Connection con) throws Exception{
		String table = _name.getQuotedTableName();
		// Joins on the type's primary key; an instance whose name in "jrun_insts" is null never
		// shows in the view.
		return "CREATE VIEW " + _name.getQuotedViewName()
			+ " AS SELECT \"jrun_insts\".\"name\" AS \"JRunID\", " + table + ".* FROM \"jrun_insts\", " + table
			+ " WHERE \"jrun_insts\".\"instanceID\" = " + table + "." + _name.getQuotedPK()
			+ " AND \"jrun_insts\".\"name\" IS NOT NULL";
	}
}
