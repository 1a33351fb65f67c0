package jrun.connector;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.Subject;

import solberel.util.RB;

/**
 * A wrapper class of the actual ManagedConnection provided by the 
 * resource adapter.  When a resource adapter does not support
 * transactions, there is no means of the using the transaction
 * manager and therefore there is no means of rolling the transaction
 * back or commiting the transction when the connection is closed.
 * The wrapper and the responsiblity of calling commit and rollback
 * are a job for either the client or the container because there
 * is no transaction manager intervening.  This means that this class
 * is just accounted for the ManagedConnection
 * 
 * 
 */
public class NoTxConnectionWrapper extends JRunConnectionWrapper implements ConnectionEventListener{

	/**
	 * Constructs a new wrapper for the specified ManagedConnection.
	 * 
	 * @param mc the specified ManagedConnection
	 * @param s	 the Subject associated with the ManagedConnection
	 * @param cxRequestInfo	the ConnectionRequestInfo associated with 
	 * the ManagedConnection
	 */
	public NoTxConnectionWrapper(ManagedConnection mc, 
					Subject s, 
					ConnectionRequestInfo cxRequestInfo){
		super(mc,s,cxRequestInfo);
                // Registers for close and error events. Without this the wrapper would never go
                // back to the pool.
                mc.addConnectionEventListener(this);
	}

	/**
	 * Callback for a connection object (JDBC connection, JMS session, etc)that
	 * has been closed by the client
	 */
	public void connectionClosed(ConnectionEvent event){
		try{
			// There is no transaction to wait for, so a client close returns the wrapper to the
			// pool at once.
			cleanup();
		}catch(Exception e){
			logger.logError(RB.getString(NoTxConnectionWrapper.class,
						"NoTxConnectionWrapper.errorClosingConnection",
						connMan.getJndiName()),
					e);
		}
	}

	public void cleanup() throws Exception{
		// The managed connection is reset before the wrapper goes back to the pool, so the next
		// borrower gets it clean.
		manConn.cleanup();
		active = false;
		connectionHandle = null;
		connMan.getCpool().returnObject(this);
	}

	/**
	 * Callback from connection pool on the occurance of an unrecoverable 
	 * error on the underlying connection.
	 * @param event the connection error event
	 */
	public void connectionErrorOccurred(ConnectionEvent event){
		ManagedConnection mc  = (ManagedConnection)event.getSource();
		// Stops listening so later events from the failed connection are not handled.
		mc.removeConnectionEventListener(this);
		logger.logError(RB.getString(NoTxConnectionWrapper.class,
					     "NoTxConnectionWrapper.connectionError",
					     connMan.getJndiName()));
		// The wrapper is expired, not returned, so the failed connection is never reused.
		connMan.getCpool().expire(this);
	}

	/**
	 * This class is only instantiated when no transaction support is
	 * required, but the resource adapter can throw this call back
	 * on its end, but an ignoring this notice is handled accordingly
	 *
	 * @param ce the local transaction stated event
	 */
	public void localTransactionStarted(ConnectionEvent ce){
	}

	/**
	 * This class is only instantiated when no transaction support is
	 * required, but the resource adapter can throw this call back
	 * on its end, but an ignoring this notice is handled accordingly
	 *
	 * @param ce the local transaction commit event
	 */
	public void localTransactionCommitted(ConnectionEvent ce){
	}

	/**
	 * This class is only instantiated when no transaction support is
	 * required, but the resource adapter can throw this call back
	 * on its end, but an ignoring this notice is handled accordingly
	 *
	 * @param ce the local transaction rollback event
	 */
	public void localTransactionRolledback(ConnectionEvent ce){
	}

}
