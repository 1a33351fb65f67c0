package solberel.persistence.greylock;

import java.util.HashMap;
import java.util.Map;

import solberel.util.RB;

/**
 * The vendor classes by key: upper-case vendor plus "_SEQUENCER", "_SCHEMA" or "_INVOKER", for
 * example "ORACLE_SEQUENCER".
 */
public class ClassMappings{

	public static Map mappings = new HashMap();

	static{
		String[] vendors = {"Oracle", "SQLServer", "Pointbase"};
		for (int i = 0; i < vendors.length; i++){
			// Keys are upper-cased, and lookups upper-case the vendor, so "sqlserver" finds
			// "SQLSERVER_SCHEMA".
			String key = vendors[i].toUpperCase();
			String cls = "solberel.persistence.greylock." + vendors[i];
			mappings.put(key + "_SEQUENCER", cls + "Sequencer");
			mappings.put(key + "_SCHEMA", cls + "DBSchema");
			mappings.put(key + "_INVOKER", cls + "DBInvoker");
		}
	}

	/**
	 * The class mapped for the vendor and kind; an unknown vendor is a DBException.
	 */
	static Class getClass(String vendor, String kind) throws Exception{
		// A null vendor becomes "null", which matches no key and so ends in the DBException.
		String name = (String)mappings.get(String.valueOf(vendor).toUpperCase() + kind);
		if (name == null){
			throw new DBException(RB.getString(ClassMappings.class, "ClassMappings.UnsupportedDatabase", vendor));
		}
		return Class.forName(name);
	}
}
