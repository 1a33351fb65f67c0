/*
 * Creates or drops the database structure for whatever vendor the connection reports. create and
 * destroy turn the vendor into a name through a shared metadata object, then get a DBSchema from
 * DBSchemaFactory and ask it either to create the default tables or to drop everything. init
 * builds that metadata object lazily and also hands it to DBStoreManager. The DataSource overloads
 * open a connection, delegate to the Connection overloads and close it in finally. main is a
 * command-line entry that drops the structure after asking for confirmation.
 */
package solberel.persistence.greylock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.sql.DataSource;

import solberel.persistence.JRunDBMetaData;
import solberel.util.Trace;

import macromedia.jdbc.MacromediaDriver;

/** Creates all necessary tables and system data for greylock.
 * 
 *  To undo all the work done by this class, invoke destroy().
 */
public class InitDatabase extends BaseDB{

	/**
	 * Static and shared by all calls, and null until the first create or destroy runs init.
	 */
	protected static JRunDBMetaData metaData;
	protected static final String MACROMEDIA_DRIVER =
	"macromedia.jdbc.MacromediaDriver";

	public static void main(String args[]){

		// Driver, URL and user are required. The password is optional and stays an empty string
		// when only three arguments are given.
		if(args.length < 3){
			System.out.println("Not enough arguments.\nUsage: driver"
					+ " url user password" );
			System.exit(1);
		}

		String driverClass = args[0];
		String url = args[1];
		String user = args[2];
		String password = "";

		if (args.length > 3){
			password = args[3];
		}

		try {
			// For this one driver class, the unlock IDs are set before the class is loaded and the
			// connection is opened.
			if (driverClass.equals(MACROMEDIA_DRIVER)){
				setJDBCPasswords();			
			}

			Class.forName(driverClass);
			Connection con = DriverManager.getConnection(url, user, password);

			// If this system property is set, the prompt is skipped. Otherwise the loop asks until
			// the answer is yes or no, in any letter case; no exits with status 0 and any other
			// answer asks again.
			if (!System.getProperties().containsKey("solberel.persistence.greylock.ignoreinput")){
			// ask for confirmation.
			for(;;){
				System.out.print("Destroy JRun CMP2.0 Database Structure? (yes/no): ");
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				String answer = in.readLine();
				if (answer.equalsIgnoreCase("yes")) break;
				if (answer.equalsIgnoreCase("no")) System.exit(0);
			}
			}

			System.out.println("\n... Destroying JRun CMP2.0 Database Structure on " + url);
			InitDatabase.destroy(con);
			System.out.println("\n... Done.");

			DBUtils.close(con);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void create(DataSource ds)throws Exception{
		Connection con = null;
		try{
			con = ds.getConnection();
			create(con);
		}finally{
			DBUtils.close(con);
		}
	}

	public static void create(Connection con)throws Exception{
		if (metaData == null){
			init();
		}

		String dbVendor = metaData.getODBName(DBUtils.getVendor(con));

		DBSchema schema = DBSchemaFactory.getDBSchema(dbVendor);

		// Tables are created only when the schema reports that it does not exist, so a second call
		// only writes a trace.
		if (!schema.exists(con)){
			if (Trace.persistence) Trace.trace("Creating Greylock DB Structure on : " + dbVendor);
			schema.createDefaultTables(con);
		}else{
			if (Trace.persistence) Trace.trace("Greylock DB Structure has been initialized on " + dbVendor);
		}
	}

	public static void destroy(DataSource ds)throws Exception{

		Connection con = null;
		try{
			con = ds.getConnection();
			destroy(con);
		}finally{
			DBUtils.close(con);
		}
	}

	public static void destroy(Connection con)throws Exception{
		if (metaData == null){
			init();
		}
		String dbVendor = metaData.getODBName(DBUtils.getVendor(con));
		if (Trace.persistence) Trace.trace("Destroying DB Structure on : " + dbVendor);
		DBSchema schema = DBSchemaFactory.getDBSchema(dbVendor);
		schema.dropAll(con);
	}

	protected static void init()throws Exception{

		metaData = JRunDBMetaData.createJRunDBMetaData();

		DBStoreManager.setDBStoreMetaData(metaData);

	}

	private static void setJDBCPasswords(){
		MacromediaDriver.setSybaseID("<driver-unlock-id>");
		MacromediaDriver.setOracleID("<driver-unlock-id>");
		MacromediaDriver.setInformixID("<driver-unlock-id>");
		MacromediaDriver.setDB2ID("<driver-unlock-id>");		
		MacromediaDriver.setSQLServerID("<driver-unlock-id>");
		MacromediaDriver.setSequeLinkID("<driver-unlock-id>");		
	}//end setJDBCPasswords

}
