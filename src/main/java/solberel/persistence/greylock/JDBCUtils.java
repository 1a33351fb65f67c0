/*
 * Static helpers for JDBC work: checking that a map has entries, reading fixed columns of the
 * current result-set row, closing connections and turning Java values into SQL literal text.
 * SQLExceptions from column reads and closing are rethrown wrapped in DBException.
 */
package solberel.persistence.greylock;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import jrun.ejb.InternalException;
import solberel.util.StringUtils;

public class JDBCUtils{
	public boolean isNull(Object obj){
		if(obj == null)
			return true;
		else
			return false;

	}

	/**
    * this method checks that the passed Map is not null and
    * not empty, if not then throws an InvalidMapException
    */
	public static void isValidMap(Map mp)throws Exception{
		if(mp == null || mp.isEmpty()){
			throw new InvalidMapException();
		}

	}

	/**
	 * Reads column 18 of the current row. Only the text YES, in any letter case, counts as
	 * nullable, and every other value gives false.
	 */
	public static boolean isColNullable(ResultSet rs)throws SQLException{
		String nullable = rs.getString(18);
		if (nullable.equalsIgnoreCase("YES")){
			return true;
		}
		return false;
	}

	/**
	 * Returns column 4 of the current row; an SQLException is wrapped in DBException.
	 */
	public static String getColName(ResultSet rs) throws Exception{
		try{
			return rs.getString(4);
		}catch( SQLException sqle){
			throw new DBException (sqle);
		}
	}

	/**
	 * A null connection is ignored.
	 */
	public static void closeConnection(Connection con) throws Exception{
		if (con != null){
			try{
				con.close();
			}catch(SQLException e){
				throw new DBException(e);
			}
		}
	}

	public static class InvalidMapException extends Exception{
		public InvalidMapException(){
		}
	}

	public static class DBUnsupportedTypeException extends Exception{

		public DBUnsupportedTypeException(String typeName){
			this._typeName = typeName;
		}

		public String getTypeName(){
			return _typeName;
		}
		private String _typeName;
	}

	/**
	 * Null gives NULL. A String is apostrophe-escaped and then single-quoted. Float, Integer,
	 * Double and Long use toString, so 42 gives 42. Boolean true gives 1 and false gives 0. Dates,
	 * and any other type, throw InternalException.
	 */
	public static String quoteIfString(Object o) throws Exception{

		if(o == null)
			return "NULL";

		if (o instanceof String){
			String str = (String) o;
			str = StringUtils.escapeApostrophe(str);
			return "'" + str + "'";
		}else if	(
		(o instanceof Float) ||
		(o instanceof Integer) ||
		(o instanceof Double) ||
		(o instanceof Long)){

			return o.toString();

		}else if( o instanceof Date){

			throw new InternalException(new UnsupportedOperationException("Dates not supported in queries yet"));

		}else if( o instanceof Boolean ){
			int bool = ( (Boolean) o).booleanValue()? 1 : 0;
			return Integer.toString(bool);
		}else{
			throw new InternalException(
			new UnsupportedOperationException("type not supported" + o.getClass()));

		}

	} // end of quoteIfString
}
