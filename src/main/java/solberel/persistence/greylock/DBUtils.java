/*
 * Thin static wrappers over the JDBC calls of Connection, Statement, ResultSet and
 * ResultSetMetaData, which other classes of the store call instead of JDBC directly.
 * AbstractSequencer, for one, runs its statements itself and then calls the close methods on its
 * result set, statement and connection in a finally block. Most methods pass straight through. The
 * two execute overloads differ in ownership: one runs on the caller's statement, the other makes a
 * statement and hands it back.
 */
package solberel.persistence.greylock;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Static JDBC helpers. The close methods take null and keep quiet about failures; the typed
 * getters give null for an SQL NULL.
 */
public class DBUtils{

	public static Statement getStatement(Connection con) throws SQLException{
		return con.createStatement();
	}

	public static boolean execute(String sql, Statement stmt) throws SQLException{
		return stmt.execute(sql);
	}

	/**
	 * Runs the SQL on a new statement and returns it, open, to the caller.
	 */
	public static Statement execute(String sql, Connection con) throws SQLException{
		// The new statement belongs to the caller only once this method returns; the caller must
		// then close it.
		Statement stmt = con.createStatement();
		try{
			stmt.execute(sql);
			return stmt;
		}catch(SQLException e){
			// On a failed run the statement is closed before the exception is rethrown, so no open
			// statement is left behind.
			close(stmt);
			throw e;
		}
	}

	public static ResultSet executeQuery(String sql, Statement stmt) throws SQLException{
		return stmt.executeQuery(sql);
	}

	public static void close(Statement stmt){
		try{
			// Swallowing the SQLException lets a finally block close several resources in turn
			// without hiding the exception that led there.
			if (stmt != null) stmt.close();
		}catch(SQLException e){
		}
	}

	public static void close(ResultSet rs){
		try{
			if (rs != null) rs.close();
		}catch(SQLException e){
		}
	}

	public static void close(Connection con){
		try{
			if (con != null) con.close();
		}catch(SQLException e){
		}
	}

	public static boolean next(ResultSet rs) throws SQLException{
		return rs.next();
	}

	/**
	 * The database product name, for example "PostgreSQL".
	 */
	public static String getVendor(Connection con) throws SQLException{
		return con.getMetaData().getDatabaseProductName();
	}

	public static String getString(ResultSet rs, int pos) throws SQLException{
		return rs.getString(pos);
	}

	/**
	 * Per JDBC an SQL NULL reads as 0 here; getInteger keeps NULL apart.
	 */
	public static int getInt(ResultSet rs, int pos) throws SQLException{
		return rs.getInt(pos);
	}

	/**
	 * Per JDBC an SQL NULL reads as false.
	 */
	public static boolean getBoolean(ResultSet rs, int pos) throws SQLException{
		return rs.getBoolean(pos);
	}

	public static Integer getInteger(ResultSet rs, int pos) throws SQLException{
		// getInt yields 0 for a NULL, so wasNull, checked right after the read, tells a stored 0
		// from a NULL.
		int v = rs.getInt(pos);
		return rs.wasNull() ? null : new Integer(v);
	}

	public static Long getLong(ResultSet rs, int pos) throws SQLException{
		long v = rs.getLong(pos);
		return rs.wasNull() ? null : new Long(v);
	}

	public static Short getShort(ResultSet rs, int pos) throws SQLException{
		short v = rs.getShort(pos);
		return rs.wasNull() ? null : new Short(v);
	}

	public static Byte getByte(ResultSet rs, int pos) throws SQLException{
		byte v = rs.getByte(pos);
		return rs.wasNull() ? null : new Byte(v);
	}

	public static Float getFloat(ResultSet rs, int pos) throws SQLException{
		float v = rs.getFloat(pos);
		return rs.wasNull() ? null : new Float(v);
	}

	public static Double getDouble(ResultSet rs, int pos) throws SQLException{
		double v = rs.getDouble(pos);
		return rs.wasNull() ? null : new Double(v);
	}

	public static Character getChar(ResultSet rs, int pos) throws SQLException{
		String v = rs.getString(pos);
		// An empty string gives null as a NULL does, and only the first character counts: "xy"
		// gives 'x'.
		return (v == null || v.length() == 0) ? null : new Character(v.charAt(0));
	}

	public static java.util.Date getDate(ResultSet rs, int pos) throws SQLException{
		// The JDBC getDate returns a java.sql.Date, which is a java.util.Date.
		return rs.getDate(pos);
	}

	public static byte[] getBlob(ResultSet rs, int pos) throws SQLException{
		return rs.getBytes(pos);
	}

	public static Object getObject(ResultSet rs, int pos) throws SQLException{
		return rs.getObject(pos);
	}

	public static ResultSetMetaData getResultSetMetaData(ResultSet rs) throws SQLException{
		return rs.getMetaData();
	}

	public static int getColumnCount(ResultSetMetaData md) throws SQLException{
		return md.getColumnCount();
	}

	public static String getColumnName(ResultSetMetaData md, int i) throws SQLException{
		return md.getColumnName(i);
	}
}
