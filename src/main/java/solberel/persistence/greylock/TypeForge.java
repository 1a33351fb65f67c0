/*
 * Maintains user-defined types, which are kept as rows in "jrun_types" and "jrun_props" along with
 * each type's table, view, indexes and join tables. Some statements run at once through prepared
 * statements on the given connection, while most are queued on a DBInvoker and run together when
 * execute is called. Creating a type takes a sequence ID and inserts the type row right away. It
 * then queues the table, property rows and join tables, and builds the view last from metadata
 * read back from the database. An update drops the view, renames objects, removes and adds
 * columns, then rebuilds the views of the type and its descendants; a delete refuses a type that
 * is still referenced or still has child types. Cached instance forges held by the factory are
 * evicted whenever a type is created, updated or deleted.
 */
package solberel.persistence.greylock;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.sql.DataSource;

import solberel.util.StringUtils;

/**
 * Very busy class
 * Builds types
 * Deletes types
 * Returns types
 */
public class TypeForge extends DBStoreManager implements TypePersistence, Const {

    /**
     * Supplies type metadata, per-type instance forges, object persistence and the ID sequencer;
     * several methods evict its cached entries so that stale forges are not reused.
     */
    private DBForgeFactory forgeFactory;

    public TypeForge(DBForgeFactory forgeFactory, DataSource ds) throws Exception {
        super(ds);
        this.forgeFactory = forgeFactory;
    }

    /**
     * All of the named properties will need to be removed/dropped
     * from the already existing type.  In addition view will need to be
     * dropped/recreated
     */

    public void updateType(DBTypeUpdate update, Connection con) throws NoSuchTypeException, Exception {
        // Steps run in a fixed order: find the ID, drop the view, rename, remove properties, add
        // properties, evict caches, rebuild views. Work is queued on dbi and executed at the end
        // of each stage, so each stage sees the results of the one before it.
        DBInvoker dbi = DBStoreManager.getDBInvoker();
        DBSchema schema = DBStoreManager.getDBSchema();
        DBTypeDef def = update.getDBTypeDef();
        DBTypeDef oldDef = update.getOldDBTypeDef();
        Name oldNa = new Name(update.getOldName());
        Name newNa = def.getNameObject();

        // getTypeID throws NoSuchTypeException when no row matches, so this check only catches a
        // row whose ID is 0.
        int typeID = getTypeID(oldNa.getTypeName(), con);
        if (typeID == 0) {
            throw new NoSuchTypeException(oldNa.getTypeName());
        }
        // Indexes are named with the typeID as suffix, the same suffix createTable used, so drops
        // and re-creates here target the existing index names.
        Integer idxMod = new Integer(typeID);
        def.setTypeID(typeID);
        oldDef.setTypeID(typeID);

        // Read while the type row still carries the old name, so the columns are listed as they
        // were before any renaming.
        CFODBMetaData oldMetaData = forgeFactory.getMetaData(oldNa.getTypeName(), con);

        // Dropped before anything is renamed or altered, and rebuilt only by recreateView at the
        // end.
        schema.dropView(oldNa.getQuotedViewName(), con);

        // A new name goes to the type's row, its table and key column, its join tables and
        // indexes, where the rest of the update and later lookups look for them by that name.
        if (!oldNa.getTypeName().equals(newNa.getTypeName())) {
            // Runs immediately rather than being queued, so the type row and every child's parent
            // column already carry the new name before the table renames below execute.
            updateTypeRecord(oldNa.getTypeName(), newNa.getTypeName(), con);
            dbi.append("ALTER TABLE " + oldNa.getQuotedTableName() + " RENAME TO " + newNa.getQuotedTableName());
            dbi.append("ALTER TABLE " + newNa.getQuotedTableName() + " RENAME COLUMN " + oldNa.getQuotedPK() + " TO " + newNa.getQuotedPK());
            // Array columns only have their join table renamed and are never re-indexed, because
            // of the else. Each indexed plain column has its index dropped at once and a new one
            // queued on the renamed table.
            for (Iterator cols = oldMetaData.getColumnsMetaData().values().iterator(); cols.hasNext(); ) {
                CFODBColumnMetaData col = (CFODBColumnMetaData) cols.next();
                if (col.isArray()) {
                    dbi.append("ALTER TABLE " + StringUtils.surroundWithQuotes(getJoinTableName(oldNa.getTypeName(), col.getColumnName()))
                        + " RENAME TO " + StringUtils.surroundWithQuotes(getJoinTableName(newNa.getTypeName(), col.getColumnName())));
                } else if (col.isIndexed()) {
                    schema.dropIndex(oldNa.getQuotedTableName(), col.getQuotedColumnName(), idxMod, con);
                    dbi.append(schema.getCreateIndexSQL(newNa.getTableName(), col.getColumnName(), new Long(typeID)));
                }
            }
            // The queued renames must run before the metadata below is fetched under the new name.
            dbi.execute(con);
            dbi.clear();
        }

        // Fetched after the renames, so column lookups for removed properties resolve against the
        // renamed table.
        CFODBMetaData metaData = forgeFactory.getMetaData(newNa.getTypeName(), con);

		Iterator deletedProps = update.getRemovedPropertyNames();
		CFODBColumnMetaData cmd = null;

		while (deletedProps.hasNext()) {
			String propName = (String)deletedProps.next();
			cmd = metaData.getColumnMetaData(propName);
			// An indexed property loses its index, an array its join table, any other property its
			// column, and each its "jrun_props" row; an indexed property also loses its column.
			if (cmd.isIndexed()) {
				schema.dropIndex(newNa.getQuotedTableName(), StringUtils.surroundWithQuotes(propName), idxMod, con);
			}
			if (cmd.isArray()) {
				String joinTable = getJoinTableName(newNa.getTypeName(), propName);
                dbi.append(DBStoreManager.getDBSchema().getDropTableSQL(joinTable));
			} else {
				// The column drop runs at once, while the join-table drop and the property-row
				// delete wait in the queue until the execute just below.
				schema.deleteColumn(StringUtils.surroundWithQuotes(propName), newNa.getQuotedTableName(), con);
			}
			dbi.append(deletePropertyRecord(propName, newNa.getTypeName()));
			dbi.execute(con);
			dbi.clear();
		}

		Iterator addedProps = update.getAddedPropertyNames();

		// When nothing was added, the whole block is skipped and no property rows are inserted.
		if (addedProps.hasNext()) {

			ArrayList deflist = new ArrayList();
			String pName = null;
			DBPropertyDef property = null;

			while (addedProps.hasNext()) {
				pName = (String)addedProps.next();
				property = def.getProperty(pName);
				deflist.add(property);
				// Only arrays of a user-defined type get a queued join table. Every other
				// property, including a single user-defined reference, becomes a column added at
				// once with its SQL type.
				if (property.isUDT() && property.isArray()) {
					addJoin(def.getName(), pName, dbi);
				} else {
					schema.addColumn(StringUtils.surroundWithQuotes(pName),
		                 newNa.getQuotedTableName(), def.getProperty(pName).getSqlType(), con);
	            }
			}

			// The new rows use the existing typeID. For user-defined properties, the referenced
			// type's ID is looked up during this call, so that type must already exist.
			insertProperties(deflist.iterator(), typeID, dbi, con);
			dbi.execute(con);
			dbi.clear();
		}

        // Both names are evicted because the cache may hold a forge under either one.
        forgeFactory.removeInstanceForge(oldDef.getName());
        forgeFactory.removeInstanceForge(def.getName());

		recreateView(def.getName(), con, dbi);
	}

	/**
	 * Recreate the view against this type. Descendant types will also
	 * need to be recreated.
	 */
    private void recreateView(String typeName, Connection con, DBInvoker dbi) throws Exception {
		// Works depth-first. Each direct child has its persistence evicted and its view rebuilt
		// before this type's own view is dropped and recreated. For example, with A parent of B
		// parent of C, C is rebuilt first, then B, then A.
		Name nm = new Name(typeName);
		ResultSet rs = null;
		PreparedStatement stmt = null;
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT " );
		sql.append(StringUtils.surroundWithQuotes("name"));
		sql.append(" FROM ");
		sql.append(StringUtils.surroundWithQuotes("jrun_types"));
		sql.append(" WHERE ");
		sql.append(StringUtils.surroundWithQuotes("parent"));
		sql.append(" = ?");
		try {
			stmt = con.prepareStatement(sql.toString());
			stmt.setString(1, typeName);
			rs = stmt.executeQuery();
			// This result set stays open during the recursive calls, each of which opens its own
			// statement on the same connection.
			while (DBUtils.next(rs)) {
				String name = DBUtils.getString(rs, 1);
				forgeFactory.removeObjectPersistence(name);
				recreateView(name, con, dbi);
			}
		} finally {
			DBUtils.close(rs);
			DBUtils.close(stmt);
		}
		DBStoreManager.getDBSchema().dropView(nm.getQuotedViewName(), con);
		// The view SQL comes from metadata read now, so it reflects every column change already
		// executed.
		String view = forgeFactory.getMetaData(typeName, con).createView(con);
		dbi.append(view);
		dbi.execute(con);
		dbi.clear();
	}

    /**
     * Only builds the SQL text, and the caller queues it. The type is matched by name through a
     * subquery, so the statement must run while the type row still carries that name.
     */
    private String deletePropertyRecord(String propertyName, String type) {
        StringBuffer sb = new StringBuffer();

        sb.append(" DELETE FROM ");
        sb.append(StringUtils.surroundWithQuotes("jrun_props"));
        sb.append(" WHERE ");
        sb.append(StringUtils.surroundWithQuotes("name"));
        sb.append(" = ");
        sb.append(quoteLiteral(propertyName));
        sb.append(" AND ");
        sb.append(StringUtils.surroundWithQuotes("typeID"));
        sb.append(" = (SELECT ");
        sb.append(StringUtils.surroundWithQuotes("typeID"));
        sb.append(" FROM ");
        sb.append(StringUtils.surroundWithQuotes("jrun_types"));
        sb.append(" WHERE ");
        sb.append(StringUtils.surroundWithQuotes("name"));
        sb.append(" = ");
        sb.append(quoteLiteral(type));
        sb.append(")");

        return sb.toString();
    }

    /**
     * Doubles embedded single quotes before wrapping, so O'Neil becomes 'O''Neil'. A null value
     * skips the replace and is handed to surroundWithSingleQuotes as is.
     */
    private static String quoteLiteral(String value) {
        if (value == null) {
            return StringUtils.surroundWithSingleQuotes(value);
        }
        return StringUtils.surroundWithSingleQuotes(value.replace("'", "''"));
    }

    /**
     * Queues an UPDATE that sets one "jrun_props" column for the row matching typeID and property
     * name; nothing runs until the invoker executes.
     */
    private void updateProperty(String colName, String property, int typeID, Object newValue, DBInvoker dbi) throws Exception {
        StringBuffer sb = new StringBuffer(" UPDATE ");
        sb.append(StringUtils.surroundWithQuotes("jrun_props"));
        sb.append(" SET ");
        sb.append(StringUtils.surroundWithQuotes(property));
        sb.append(" = ");
        // Strings are escaped here, while other values are rendered by JDBCUtils.quoteIfString.
        if (newValue instanceof String) {
            sb.append(quoteLiteral((String) newValue));
        } else {
            sb.append(JDBCUtils.quoteIfString(newValue));
        }
        sb.append(" WHERE ");
        sb.append(StringUtils.surroundWithQuotes("typeID"));
        sb.append(" = ");
        sb.append(typeID);
        sb.append(" AND ");
        sb.append(StringUtils.surroundWithQuotes("name"));
        sb.append(" = ");
        sb.append(quoteLiteral(colName));

        dbi.append(sb.toString());
    }

    /**
     * Renames the type row, then repoints every row whose parent was the old name, so later child
     * lookups by parent name still find them.
     */
    private void updateTypeRecord(String oldName, String newName, Connection con) throws Exception {
        StringBuffer sb = new StringBuffer();

        sb.append(" UPDATE ");
        sb.append(StringUtils.surroundWithQuotes("jrun_types"));
        sb.append(" SET ");
        sb.append(StringUtils.surroundWithQuotes("name"));
        sb.append(" = ?");
        sb.append(" WHERE ");
        sb.append(StringUtils.surroundWithQuotes("name"));
        sb.append(" = ?");

        executeRename(sb.toString(), newName, oldName, con);

        // The same buffer is reused for the second statement.
        sb.setLength(0);

        sb.append(" UPDATE ");
        sb.append(StringUtils.surroundWithQuotes("jrun_types"));
        sb.append(" SET ");
        sb.append(StringUtils.surroundWithQuotes("parent"));
        sb.append(" = ?");
        sb.append(" WHERE ");
        sb.append(StringUtils.surroundWithQuotes("parent"));
        sb.append(" = ?");

        executeRename(sb.toString(), newName, oldName, con);
    }

    /**
     * Parameter 1 is the new value in SET and parameter 2 the old value in WHERE, which matches
     * both statements built above.
     */
    private static void executeRename(String sql, String newName, String oldName, Connection con) throws Exception {
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(sql);
            stmt.setString(1, newName);
            stmt.setString(2, oldName);
            stmt.executeUpdate();
        } finally {
            DBUtils.close(stmt);
        }
    }

    /**
     * Returns the typeID of the row with this name, or throws NoSuchTypeException when there is
     * none.
     */
    protected static int getTypeID(String name, Connection con) throws Exception, NoSuchTypeException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT " );
        sb.append(StringUtils.surroundWithQuotes("typeID"));
        sb.append(" FROM ");
        sb.append(StringUtils.surroundWithQuotes("jrun_types"));
        sb.append(" WHERE ");
        sb.append(StringUtils.surroundWithQuotes("name"));
        sb.append(" = ?");

        try {
            stmt = con.prepareStatement(sb.toString());
            stmt.setString(1, name);
            rs = stmt.executeQuery();
            if (DBUtils.next(rs)) {
                return DBUtils.getInt(rs, 1);
            } else {
                throw new NoSuchTypeException(name);
            }
        } finally {
            DBUtils.close(stmt);
            DBUtils.close(rs);
        }
    }

	public Collection listTypes(Connection con) throws Exception {
		return getTypeNames(con);
	}

	/**
	 * Returns every type name in the order the database yields them, or an empty list when the
	 * table has no rows.
	 */
	public static Collection getTypeNames(Connection con) throws Exception {
    	ArrayList list = new ArrayList();
    	String sql = new StringBuffer()
    	.append("SELECT ")
    	.append(StringUtils.surroundWithQuotes("name"))
    	.append(" FROM ")
    	.append(StringUtils.surroundWithQuotes("jrun_types"))
		.toString();
        
        Statement stmt = null;
        ResultSet rs = null;
        try {
        	stmt = DBUtils.getStatement(con);
        	rs = DBUtils.executeQuery(sql, stmt);
        	while (DBUtils.next(rs)) {
        		list.add(DBUtils.getString(rs, 1));
        	}
        	return list;
        } finally {
            DBUtils.close(rs);
            DBUtils.close(stmt);
        }
    }

    /**
     * Return a type definition
     *
     */
    public DBTypeDef getType(String name, Connection con) throws Exception, NoSuchTypeException {
    	return getDBTypeDef(name, con);
    }

    /**
     * Builds the definition into a new DBTypeDef named after the type, filling parent and
     * properties from the factory's metadata.
     */
    public DBTypeDef getDBTypeDef(String name, Connection con) throws Exception {
	    return getDBTypeDef(name, new DBTypeDef(name), con);
	}

    private DBTypeDef getDBTypeDef(String typeName, DBTypeDef td, Connection con) throws Exception, NoSuchTypeException {
        CFODBMetaData typeMetaData = forgeFactory.getMetaData(typeName, con);
        td.setParentName(typeMetaData.getParentName());
        for (Iterator iter = typeMetaData.getColumnsMetaData().values().iterator(); iter.hasNext(); ) {
            DBPropertyDef prop = new DBPropertyDef();
            CFODBColumnMetaData colMetaData = (CFODBColumnMetaData) iter.next();
            prop.setName(colMetaData.getColumnName());
            prop.setArray(colMetaData.isArray());
            int refType = colMetaData.getRefType();
            // For ref type 4, the column's foreign key table name becomes a property-less
            // DBTypeDef and the JDBC type is left unset. For any other value, only the JDBC type
            // is copied and the ref type keeps its default.
            if(refType == 4) {
                prop.setRefType(refType);
                String referencedTypeName = colMetaData.getForeignKeyTable();
                DBTypeDef propTypeDef = new DBTypeDef(referencedTypeName);
                prop.setDBTypeDef(propTypeDef);
                prop.setRefType(refType);
            } else {
                prop.setJdbcType(colMetaData.getJdbcDataType());
            }
            td.setProperty(colMetaData.getColumnName(), prop);
        }
        return td;
    }

    /*
     * Delete a type on the basis of it's name
     */
    public void deleteType(String typeName, Connection con) throws Exception {
        // The cached forge is evicted and the definition rebuilt from metadata. All SQL queued by
        // the delete runs in the single execute at the end, so a TypeDependencyException thrown by
        // the checks leaves nothing queued to run.
        removeTypeFromInstanceForge(typeName);
        DBInvoker dbi = DBInvokerFactory.getInvoker(DBStoreManager.getDBVendor());
        DBTypeDef tDef = getDBTypeDef(typeName, con);
        deleteType(tDef, con, dbi, true);
        dbi.execute(con);
    }


    /**
     * Look up type descendants;
     *
     * @throws  Exception.
     */

    public static Collection getDescendants(String typeName, Connection con) throws Exception {
        // Looks only at direct children, whose parent column equals the given name.
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        sql.append(StringUtils.surroundWithQuotes("name"));
        sql.append(" FROM ");
        sql.append(StringUtils.surroundWithQuotes("jrun_types"));
        sql.append(" WHERE ");
        sql.append(StringUtils.surroundWithQuotes("parent"));
        sql.append(" = ?");

        Vector vec = new Vector();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        int i = 0;

        try {
            stmt = con.prepareStatement(sql.toString());
            stmt.setString(1, typeName);
            rs = stmt.executeQuery();
            while (DBUtils.next(rs)) {
                i++;
                String tName = DBUtils.getString(rs, 1);
                if (tName != null) {
                    vec.add(tName);
                }
            }
            // Returns null when no row matched. Rows with a null name are counted but not added,
            // so the result can be a non-null empty Vector.
            return (i > 0) ? vec : null;
        } finally {
            DBUtils.close(rs);
            DBUtils.close(stmt);
        }

    }

    private void deleteType(DBTypeDef tDef, Connection con, DBInvoker dbi, boolean deleteType) throws Exception {

        Name tName = new Name(tDef);

        // Finds property rows whose propertyTypeID equals this type's ID and is above 0, meaning
        // some property is recorded against this type; any such row blocks the delete.
        StringBuffer sb = new StringBuffer(" SELECT \"propertyTypeID\" FROM ");
        sb.append(StringUtils.surroundWithQuotes("jrun_types"));
        sb.append(" , ");
        sb.append(StringUtils.surroundWithQuotes("jrun_props"));
        sb.append(" WHERE ");
        sb.append(StringUtils.surroundWithQuotes("jrun_types"));
        sb.append(".\"typeID\" = ");
        sb.append(StringUtils.surroundWithQuotes("jrun_props"));
        sb.append(".\"propertyTypeID\" AND ");
        sb.append(StringUtils.surroundWithQuotes("jrun_types"));
        sb.append(".\"name\" = ?");
        sb.append(" AND ");
        sb.append(StringUtils.surroundWithQuotes("jrun_props"));
        sb.append(".\"propertyTypeID\" > 0");

        ResultSet rs = null;
        PreparedStatement stmt = null;

        try {
            stmt = con.prepareStatement(sb.toString());
            stmt.setString(1, tName.getTypeName());
            rs = stmt.executeQuery();
            if (DBUtils.next(rs)) {
                throw new TypeDependencyException(tName.getTypeName());
            }
        } finally {
            DBUtils.close(rs);
            DBUtils.close(stmt);
        }

        // Only direct children are checked, which is enough to refuse deleting a type that is
        // still used as a parent.
        if (getDescendants(tDef.getName(),con) != null) {
            throw new TypeDependencyException(tName.getTypeName());
        }

        sb.setLength(0);

        String parent = null;

        // When the type has a parent, its instances in the parent are removed through this type's
        // instance forge, with the work queued on the same invoker.
        if ((parent = tDef.getParentName()) != null) {
        	forgeFactory.getInstanceForge(tDef.getName(), con).deleteParentInstances(new Name(parent), dbi, con);
        }

        DBPropertyDef pDef = null;
        Map mp = tDef.getProperties();
        Iterator itr = mp.keySet().iterator();

        // Join tables for arrays of user-defined types are queued for dropping whether or not
        // deleteType is set.
        while (itr.hasNext()) {
            String propName = (String) itr.next();
            pDef = (DBPropertyDef) mp.get(propName);
            // The join table of an array of references goes with its type.
            if (pDef.isUDT() && pDef.isArray()) {
                dbi.append(DBStoreManager.getDBSchema().getDropTableSQL(getJoinTableName(tDef.getName(), propName)));
            }
        }

        if (deleteType) {
            InstanceForge.deleteInstances(dbi, tDef);
            // This delete finds the typeID through a subquery on "jrun_types", so it is queued
            // before the final DELETE of the type row. The view is likewise dropped before its
            // table.
            sb.append("DELETE FROM ");
            sb.append(StringUtils.surroundWithQuotes("jrun_props"));
            sb.append(" WHERE \"typeID\" IN (SELECT ");
            sb.append(StringUtils.surroundWithQuotes("jrun_types"));
            sb.append( "" + "." + StringUtils.surroundWithQuotes("typeID"));
            sb.append(" FROM ");
            sb.append(StringUtils.surroundWithQuotes("jrun_types"));
            sb.append(" WHERE \"name\" = ");
            sb.append(quoteLiteral(tName.getTypeName()));
            sb.append(" ) ");

            dbi.append(sb.toString());
            dbi.append(DBStoreManager.getDBSchema().getDropViewSQL(tName.getQuotedViewName()));
            dbi.append(DBStoreManager.getDBSchema().getDropTableSQL(tName.getQuotedTableName()));
            dbi.append("DELETE FROM \"jrun_types\" WHERE \"name\" = " + quoteLiteral(tName.getTypeName()) + "\n");
        }

        // always make sure the instance forge gets removed(the Type was deleted so no need to hold it in the map)

        forgeFactory.removeInstanceForge(tName.getTypeName());
    }

    private void removeTypeFromInstanceForge(String name) {
        forgeFactory.removeInstanceForge(name);
    }

	/**
	 * IDs come from the factory's sequencer, so each new type gets a fresh value.
	 */
	private long getNextID() throws Exception {
		return forgeFactory.getSequencer().getNext();
	}

    /**
     * Binding order must match the column list typeID, name, parent built by getInsertTypeSql. Any
     * failure is wrapped in DBException.
     */
    private void setInsertTypeSql(PreparedStatement stmt, DBTypeDef tDef, long id) throws Exception {
        try {
            stmt.setLong(1,id);
            stmt.setString(2,tDef.getName());
            stmt.setString(3,tDef.getParentName());
        } catch (Exception e) {
            throw new DBException(e);
        }
    }

    /**
     * Combines the column list with three placeholders; a prepare failure is wrapped in
     * DBException.
     */
    private PreparedStatement prepareInsertType(Connection con) throws Exception {
        PreparedStatement stmt = null;
        try {
            StringBuffer iBuf = new StringBuffer();
            iBuf.append(getInsertTypeSql());
            iBuf.append(" VALUES (?,?,?)");
            stmt = con.prepareStatement(iBuf.toString());
        } catch (Exception e) {
            throw new DBException(e);
        }
        return stmt;
    }

    /**
     * Runs at once instead of being queued, so the type row exists for lookups made on the same
     * connection before the batch executes, such as resolvePropertyType.
     */
    private void insertType(DBTypeDef tDef, Connection con) throws Exception {
        PreparedStatement stmt = null;
        try {
            stmt = prepareInsertType(con);
            setInsertTypeSql(stmt, tDef, tDef.getTypeID());
            stmt.executeUpdate();
        } finally {
            DBUtils.close(stmt);
        }
    }

    /**
     * Maps true to 1 and false to 0; a null Boolean throws NullPointerException on unboxing.
     */
    public static int getBooleanAsInt(Boolean bool) {
        if (bool.booleanValue()) {
            return 1;
        }
        return 0;
    }

    /**
     * Resolves a type name to its typeID and throws NoSuchTypeException when the name has no row.
     */
    private int resolvePropertyType(String type, Connection con) throws Exception {

        ResultSet rs = null;
        PreparedStatement stmt = null;
        String sql = new StringBuffer()
        				.append("SELECT ")
        				.append(StringUtils.surroundWithQuotes("typeID"))
        				.append(" FROM ")
        				.append(StringUtils.surroundWithQuotes("jrun_types"))
        				.append(" WHERE ")
        				.append(StringUtils.surroundWithQuotes("name"))
        				.append(" = ?")
		    			.toString();

        try {
            stmt = con.prepareStatement(sql);
            stmt.setString(1, type);
            rs = stmt.executeQuery();
            if (DBUtils.next(rs)) {
                return DBUtils.getInt(rs, 1);
            } else {
                throw new NoSuchTypeException(type);
            }
        } finally {
            DBUtils.close(rs);
            DBUtils.close(stmt);
        }
    }

    private void insertProperties(DBTypeDef t, DBInvoker dbi, Connection con) throws Exception {
        insertProperties(t.getProperties().values().iterator(), t.getTypeID(), dbi, con);
    }

    /**
     * Queues one INSERT per property, with values in the column order of getInsertPropertiesSql.
     * For example, typeID 7, ref type 0, a non-array searchable property and JDBC type 4 give
     * VALUES ( 7 , 0 , name , 0 , 1 , 4).
     */
    private void insertProperties(Iterator props, long typeID, DBInvoker dbi, Connection con) throws Exception {
        StringBuffer sb = new StringBuffer();

        while (props.hasNext()) {
            DBPropertyDef prop = (DBPropertyDef) props.next();

            sb.append(getInsertPropertiesSql());
            sb.append(" VALUES ( ");
            sb.append(typeID);
            sb.append(" , ");
            sb.append(prop.getRefType());
            sb.append(" , ");
            sb.append(quoteLiteral(prop.getName()));
            sb.append(" , ");
            sb.append(getBooleanAsInt(new Boolean(prop.isArray())));
            sb.append(" , ");
            sb.append(getBooleanAsInt(new Boolean(prop.isSearchable())));
            sb.append(" , ");
            // A user-defined property stores the referenced type's ID, looked up immediately, so a
            // missing type throws here. Other properties store their JDBC type code.
            if (prop.isUDT()) {
                sb.append(resolvePropertyType(prop.getType(),con));
            } else {
                sb.append(prop.getJdbcType());
            }

            sb.append(")");

            dbi.append(sb.toString());

            // The buffer is cleared so that each property gets its own statement.
            sb.setLength(0); // resuse stringbuffer
        }
    }

    /**
     * Insert a type and it's properties into the database
     * create a View and a Table for the type
     */
    public void createType(DBTypeDef def, Connection con) throws Exception {
        // Order matters. The ID is set before createTable names indexes with it, and the type row
        // is inserted at once so that properties can resolve references. The queued table,
        // property rows and join tables execute together, and the view is built only afterwards.
        long id = getNextID();
        def.setTypeID(id);
        DBInvoker dbi = DBInvokerFactory.getInvoker(DBStoreManager.getDBVendor());
        removeTypeFromInstanceForge(def.getName());
        createTable(def, dbi);
        insertType(def, con);
        insertProperties(def, dbi, con);
        createJoins(def, dbi);

        dbi.execute(con);
        dbi.clear();

		// The view is built from metadata read after the execute above, so it sees the new table
		// and property rows.
		String view = forgeFactory.getMetaData(def.getName(), con).createView(con);
		dbi.append(view);
		dbi.execute(con);
    }

    /**
     * Works in three passes over the same collection. All type rows are inserted first, so a
     * property referring to another type in the same collection resolves in the second pass
     * regardless of order.
     */
    public void createTypes(Collection types, Connection con) throws Exception {
        //loop and insert into TYPES
        Iterator itr = types.iterator();
        while (itr.hasNext()) {
            DBTypeDef def = (DBTypeDef) itr.next();
            long id = getNextID();
            def.setTypeID(id);
            removeTypeFromInstanceForge(def.getName());
            insertType(def, con);

        }
        //loop and insert into Properties, create GREYLOCK tables
        itr = types.iterator();
        DBInvoker dbi = DBInvokerFactory.getInvoker(DBStoreManager.getDBVendor());

        // Tables, property rows and join tables for all types are queued on one invoker and
        // executed together.
        while (itr.hasNext()) {
            DBTypeDef def = (DBTypeDef) itr.next();
            createTable(def, dbi);
            insertProperties(def, dbi, con);
            createJoins(def, dbi);
        }

        dbi.execute(con);
        dbi.clear();
        //loop and create views

        itr = types.iterator();
        // Views are queued only after every table exists, then run in one execute.
        while (itr.hasNext()) {
            DBTypeDef def = (DBTypeDef) itr.next();
			String view = forgeFactory.getMetaData(def.getName(), con).createView(con);
			dbi.append(view);
        }
        dbi.execute(con);
    }

    /**
     * Ref types 3 and 4 are held as Integer values instead of the property's own class.
     */
    private Class getTypeClass(DBPropertyDef prop) {
        if (prop.getRefType() == 3 ||
            prop.getRefType() == 4) {
            return Integer.class;
        } else {
        return prop.getTypeClass();
        }
    }

    /**
     * The argument is ignored; the result depends only on whether the vendor mapping supports null
     * constraints.
     */
    private String getNullableAsString(DBPropertyDef def) {
    	if(DBStoreManager.getTypeMappingMetaData().supportsNullConstraints()) {
    		return "NULL";
    	}
    	return "";
    }

    /**
     * Queues a CREATE TABLE with one nullable column per property, then the indexes for searchable
     * properties. Arrays of user-defined types get no column here, because createJoins gives them
     * join tables.
     */
    private void createTable(DBTypeDef tDef, DBInvoker dbi) throws Exception {

        HashMap indexProps = new HashMap();

        Name nm = new Name(tDef);
        String objName = nm.getTableName();

        Iterator props = tDef.getProperties().keySet().iterator();

        StringBuffer sb = new StringBuffer();

        sb.append("CREATE TABLE " + DBStoreManager.quoteIdentifier(objName) + " ( ");

        DBPropertyDef property = null;

        while (props.hasNext()) {
            String name = (String) props.next();
            property = tDef.getProperty(name);
            // Skipping here also keeps these properties out of indexProps, so they never get an
            // index.
            if (property.isUDT() && property.isArray()) {
                continue; // handle ArrayUDTs afterwards
            }
            if (property.isSearchable()) {
            	indexProps.put(name, property);
            }
            sb.append(DBStoreManager.quoteIdentifier(name));
            sb.append(" ");
            sb.append(property.getSqlType());
            sb.append(" ");
            sb.append(getNullableAsString(property));

            sb.append( " , " );
        }

        String pkey = null;

        // The internal ID column is named after the table with "$JRunID" appended, is NOT NULL,
        // and uses the vendor's SQL type for Integer.
        if (tDef.requiresInternalID()) {
        	sb.append("\"");
			sb.append(objName);
			sb.append("$JRunID");
	        sb.append("\" ");
        	sb.append(DBStoreManager.getTypeMappingMetaData().getSQLTypeForJavaType(Integer.class));
        	sb.append(" NOT NULL");
		} else {
        	// Each column ends with " , ", so length-2 is the trailing comma. For example "size
        	// INT NULL , " becomes "size INT NULL  " before ") " is added.
        	sb.deleteCharAt(sb.length()-2);
		}

        sb.append(") ");
        dbi.append(sb.toString());

        props = indexProps.keySet().iterator();

        // Indexes are queued after the CREATE TABLE and use the typeID as suffix, so the ID must
        // be set beforehand; updateType drops indexes using the same suffix.
        createIndices(objName, props, new Long(tDef.getTypeID()), dbi);

    }

    /**
     * Queues one index statement for each property name the iterator yields.
     */
    protected void createIndices(String typeName, Iterator props, Long idSuffix, DBInvoker dbi) throws Exception {
        String propName = "";
        while(props.hasNext()) {
            propName = (String)props.next();
            getIndexSql(typeName, propName, idSuffix, dbi);
        }
    }

    /**
     * Queues a join table for every array of a user-defined type; other properties are left to
     * createTable.
     */
    protected void createJoins(DBTypeDef typeDef, DBInvoker dbi) throws Exception {
        String typeName = typeDef.getName();
        Iterator props = typeDef.getProperties().keySet().iterator();
        DBPropertyDef property = null;
        String name;
        while (props.hasNext()) {
            name = (String) props.next();
            property = typeDef.getProperty(name);
            if (property.isUDT() && property.isArray()) {
               addJoin(typeName, name, dbi);
            }
        }
    }

    protected void addJoin(String typeName, String property, DBInvoker dbi) throws Exception {
        String joinTable = getJoinTableName(typeName, property);
        dbi.append(DBStoreManager.getDBSchema().getCreateJRunJoinSQL(joinTable));
    }

    /**
     * Join tables are named "_" + type + "_" + property, so ("Order", "items") gives
     * "_Order_items". Creation, rename and drop all derive the name here, which keeps them in
     * step.
     */
    public static String getJoinTableName(String typeName, String property) {
        return new StringBuffer().append("_").append(typeName)
            .append("_").append(property).toString();
    }

    /**
     * Appends to the invoker and returns nothing; the index is created only when the invoker
     * executes.
     */
    private void getIndexSql(String typeName, String propName, Long idSuffix, DBInvoker dbi) throws Exception {
        String idx = DBStoreManager.getDBSchema().getCreateIndexSQL(typeName, propName, idSuffix);
        dbi.append(idx);
    }

    private String getInsertTypeSql() {
        StringBuffer insert = new StringBuffer();
        insert.append("INSERT INTO ");
        insert.append(StringUtils.surroundWithQuotes("jrun_types"));
        insert.append(" ( ");
        insert.append(StringUtils.surroundWithQuotes("typeID"));
        insert.append(" , ");
        insert.append(StringUtils.surroundWithQuotes("name"));
        insert.append(" , ");
        insert.append(StringUtils.surroundWithQuotes("parent"));
        insert.append(" ) ");

        return insert.toString();
    }

    /**
     * The value order written by insertProperties must match this column list; relationID receives
     * the property's ref type.
     */
    private String getInsertPropertiesSql() {
        StringBuffer insert = new StringBuffer();
        insert.append("INSERT INTO ");
        insert.append(StringUtils.surroundWithQuotes("jrun_props"));
        insert.append(" ( ");
        insert.append(StringUtils.surroundWithQuotes("typeID"));
        insert.append(" , ");
        insert.append(StringUtils.surroundWithQuotes("relationID"));
        insert.append(" , ");
        insert.append(StringUtils.surroundWithQuotes("name"));
        insert.append(" , ");
        insert.append(StringUtils.surroundWithQuotes("arrayed"));
        insert.append(" , ");
        insert.append(StringUtils.surroundWithQuotes("searchable"));
        insert.append(" , ");
        insert.append(StringUtils.surroundWithQuotes("propertyTypeID"));
        insert.append(" ) ");

        return insert.toString();
    }

     /**
      * Unlike createTable, this does not skip arrays of user-defined types, so any searchable
      * property gets an index statement on the type's table.
      */
     protected void createIndices(DBTypeDef def, DBInvoker dbi) throws Exception {

        DBPropertyDef pDef = null;

        Iterator itr = def.getProperties().keySet().iterator();

        Name nm = new Name(def);

        while (itr.hasNext()) {
            String key = (String) itr.next();
            pDef = def.getProperty(key);
            if (pDef.isSearchable()) {
                getIndexSql(nm.getTableName(), key, new Long(def.getTypeID()), dbi);
            }
        }
    }

    /**
     * Turns a checked ClassNotFoundException into an unchecked NoClassDefFoundError that carries
     * the same message.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /**
     * Thrown by the delete path when the type is still referenced from "jrun_props" or still has
     * child types; it carries the name of the blocked type.
     */
    public static class TypeDependencyException extends DBException {

        private String _typeName;

        public TypeDependencyException(String typeName) {
            _typeName = typeName;
        }

        public TypeDependencyException(String typeName, Throwable th) {
            super(th);
            _typeName = typeName;
        }

        public String getTypeName() {
            return _typeName;
        }
    }
}
