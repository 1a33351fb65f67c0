// Stand-in for macromedia.jdbc.MacromediaDriver, a vendor's bundled JDBC driver that cannot be had: only the unlock setters InitDatabase calls.
package macromedia.jdbc;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the unlock id given for each database the driver would serve.
 */
public class MacromediaDriver{

	private static final Map IDS = new HashMap();

	public static void setSybaseID(String id){
		IDS.put("Sybase", id);
	}

	public static void setOracleID(String id){
		IDS.put("Oracle", id);
	}

	public static void setInformixID(String id){
		IDS.put("Informix", id);
	}

	public static void setDB2ID(String id){
		IDS.put("DB2", id);
	}

	public static void setSQLServerID(String id){
		IDS.put("SQLServer", id);
	}

	public static void setSequeLinkID(String id){
		IDS.put("SequeLink", id);
	}
}
