/*
 * Collects SQL strings in an ordered list and runs them on a connection the caller supplies, one
 * statement per string, in the order they were added. append and clear manage the list.
 * executeQuery, execute, buildSQLBlock and toString all walk the list through getIterator, so a
 * subclass that overrides getIterator changes what every one of them sees.
 */
package solberel.persistence.greylock;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.util.Trace;

public abstract class AbstractDBInvoker implements DBInvoker{
	
	protected List _list = new ArrayList();

	public AbstractDBInvoker(){
	
	}

	/**
	 * Null and empty strings are dropped, so the list never holds them.
	 */
	public void append(String sqlBlock){
		if (sqlBlock != null  && sqlBlock .length() > 0){
			_list.add(sqlBlock);
		}

	}
	public void clear(){
		_list.clear();
	}
	

	/** The statements are left open so that the caller can read their results.
	*
	*/
	public Iterator executeQuery(Connection con) throws SQLException {
		Statement stmt;
		ArrayList resultSets = new ArrayList();
		Iterator iter = getIterator();

		String sql;
		while(iter.hasNext()){

			stmt = con.createStatement();

			sql = (String)iter.next();
			if (Trace.persistence) Trace.trace("DBInvoker.executeQuery(con): " + sql);

			DBUtils.execute(sql, stmt);
			// The returned iterator yields one open Statement per SQL string, not result sets, and
			// the caller must close each one.
			resultSets.add(stmt);
		}

		return resultSets.iterator();

	}

	public void execute(Connection con) throws SQLException{
		Statement stmt = null;

		try{
			stmt = DBUtils.getStatement(con);

			String sql;
			Iterator iter = getIterator();
		
			while(iter.hasNext()){
				sql = (String)iter.next();

				if (Trace.persistence) Trace.trace("DBInvoker.execute(con): " + sql);

				// If a string fails, its stack trace is printed and the loop goes on with the next
				// string, so one bad statement does not stop the rest.
				try{
					DBUtils.close(stmt);
					stmt = DBUtils.execute(sql , con);
				}catch(SQLException e){
					e.printStackTrace();
				}
			}
		}finally{
			// Each statement is closed before the next runs; the last one here.
			DBUtils.close(stmt);
		}

	}

	protected Statement executeBlock(Connection con , String sqlBlock) throws SQLException{
		Statement stmt = null;
		try{
			stmt = DBUtils.getStatement(con);
			if (sqlBlock !=null){
				stmt = DBUtils.execute(sqlBlock , con);
			}
		}finally{
			DBUtils.close(stmt);
		}
		return stmt;

	}

	/**
	 * Each string is followed by dl, so ["A","B"] with ";" gives "A;B;", with a trailing
	 * delimiter.
	 */
	protected void buildSQLBlock(StringBuffer sql , String dl){
		Iterator iter = getIterator();
		String s;
		while(iter.hasNext()){
			s = (String)iter.next();
			sql.append(s + dl);
		}
	}

	protected Iterator getIterator(){
		return _list.iterator();
	}

	/**
	 * Entries are numbered from 1, each on its own line: ["A","B"] becomes "\n1 - A\n2 - B".
	 */
	public String toString(){
		StringBuffer sql = new StringBuffer();
		Iterator iter = getIterator();
		String s;
		int count =0;
		while(iter.hasNext()){
			s = (String)iter.next();
			sql.append( "\n" + (++count) + " - " + s);
		}
		return sql.toString();
	}

}
