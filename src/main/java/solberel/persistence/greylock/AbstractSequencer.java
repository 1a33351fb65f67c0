package solberel.persistence.greylock;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

/**
 * A named counter in the "jrun_sequences" table. Each trip to the database reserves a block of
 * incrementBy values in a transaction of its own, which getNext then hands out one by one.
 */
public abstract class AbstractSequencer implements Sequencer{

	private String _name;
	private DataSource _ds;
	private int _incrementBy;
	/**
	 * Starts with _next past _last, so the first getNext reserves a block.
	 */
	private long _next = 1;
	private long _last = 0;

	/**
	 * The values are numbers whatever isNumber says.
	 */
	public AbstractSequencer(String seqName , DataSource ds , int incrementBy , boolean isNumber)throws Exception{
		_name = seqName;
		_ds = ds;
		// Kept at least 1, so every block holds at least one value.
		_incrementBy = Math.max(incrementBy, 1);
	}

	public synchronized long getNext() throws Exception{
		if (_next > _last){
			_last = reserve();
			// With incrementBy 10 and a stored value of 30 after the update, this block hands out
			// 21 to 30.
			_next = _last - _incrementBy + 1;
		}
		return _next++;
	}

	/**
	 * Moves the stored counter on by one block, making its row if there is none, and returns the
	 * block's last value.
	 */
	private long reserve() throws Exception{
		Connection con = _ds.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			con.setAutoCommit(false);
			stmt = con.prepareStatement("UPDATE \"jrun_sequences\" SET \"value\" = \"value\" + ? WHERE \"name\" = ?");
			stmt.setInt(1, _incrementBy);
			stmt.setString(2, _name);
			// No row yet: the new row holds incrementBy, so the first block starts at 1.
			if (stmt.executeUpdate() == 0){
				DBUtils.close(stmt);
				stmt = con.prepareStatement("INSERT INTO \"jrun_sequences\" (\"value\", \"name\") VALUES (?, ?)");
				stmt.setInt(1, _incrementBy);
				stmt.setString(2, _name);
				stmt.executeUpdate();
			}
			DBUtils.close(stmt);
			stmt = con.prepareStatement("SELECT \"value\" FROM \"jrun_sequences\" WHERE \"name\" = ?");
			stmt.setString(1, _name);
			rs = stmt.executeQuery();
			rs.next();
			long last = rs.getLong(1);
			// Committed only after the read, so the update and the value read back are one
			// transaction.
			con.commit();
			return last;
		}catch(Exception e){
			con.rollback();
			throw e;
		}finally{
			DBUtils.close(rs);
			DBUtils.close(stmt);
			// Autocommit is restored before the connection is closed.
			con.setAutoCommit(true);
			DBUtils.close(con);
		}
	}
}
