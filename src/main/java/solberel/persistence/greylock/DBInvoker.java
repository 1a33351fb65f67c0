package solberel.persistence.greylock;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * Collects SQL strings and runs them in order on a caller's connection.
 */
public interface DBInvoker{

	public void append(String sqlBlock);

	public void clear();

	/**
	 * Runs the collected strings in the order they were appended.
	 */
	public void execute(Connection con) throws SQLException;

	/**
	 * Returns one open Statement per collected string, each holding its result.
	 */
	public Iterator executeQuery(Connection con) throws SQLException;
}
