package solberel.persistence.greylock;

import java.util.Iterator;
import java.util.List;

import solberel.util.StringUtils;

/**
 * An array of references is kept in its join table (TypeForge.getJoinTableName), one row
 * ("instanceID", "refID") per referenced instance.
 */
public class ArrayHandler{

	/**
	 * Queues the SQL that replaces the instance's rows with one per element of the list; an
	 * element is an InstancePK or its text, and one naming no instance adds no row. A null list
	 * empties the array.
	 */
	public static void setArray(String type, String prop, long id, List refs, DBInvoker dbi){
		String table = TypeForge.getJoinTableName(type, prop);
		// The delete is always queued first, so the list replaces the stored rows instead of
		// adding to them; nothing runs until the caller executes dbi.
		dbi.append(getDeleteArraySql(table) + id);
		if (refs == null) return;
		for (Iterator i = refs.iterator(); i.hasNext(); ){
			// The reference is looked up by name in "jrun_insts" when the SQL runs, so a name with
			// no instance inserts no row instead of failing.
			dbi.append("INSERT INTO " + StringUtils.surroundWithQuotes(table) + " (\"instanceID\", \"refID\") SELECT "
				+ id + ", \"instanceID\" FROM \"jrun_insts\" WHERE \"name\" = '"
				+ StringUtils.escapeApostrophe(String.valueOf(i.next())) + "'");
		}
	}

	/**
	 * The names of the instances in the array of the named instance.
	 */
	public static String getArrayTypeSql(String type, String prop, String instName){
		return "SELECT \"r\".\"name\" FROM \"jrun_insts\" \"i\", "
			+ StringUtils.surroundWithQuotes(TypeForge.getJoinTableName(type, prop)) + " \"j\", \"jrun_insts\" \"r\""
			+ " WHERE \"i\".\"name\" = '" + StringUtils.escapeApostrophe(instName) + "'"
			+ " AND \"j\".\"instanceID\" = \"i\".\"instanceID\" AND \"r\".\"instanceID\" = \"j\".\"refID\""
			+ " AND \"r\".\"name\" IS NOT NULL";
	}

	/**
	 * The caller appends the instance id.
	 */
	public static String getDeleteArraySql(String joinTable){
		return "DELETE FROM " + StringUtils.surroundWithQuotes(joinTable) + " WHERE \"instanceID\" = ";
	}
}
