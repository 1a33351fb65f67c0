package jrun.connector;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.Subject;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

import solberel.logger.Logger;
import solberel.tyrex.tm.TyrexTransaction;
import solberel.util.RB;

public class XAConnectionWrapper extends JRunConnectionWrapper implements Synchronization,ConnectionEventListener{

	private Transaction associatedTx = null;
	
	/**
	 * Constructs a new wrapper for the specified ManagedConnection.
	 * 
	 * @param mc the specified ManagedConnection
	 * @param s	 the Subject associated with the ManagedConnection
	 * @param cxRequestInfo	the ConnectionRequestInfo associated with 
	 * the ManagedConnection
	 */
	public XAConnectionWrapper(ManagedConnection mc, 
					Subject s, 
					ConnectionRequestInfo cxRequestInfo){
		super(mc,s,cxRequestInfo);
		// Registers for close and error events. connectionClosed drives delisting and the return
		// to the pool.
		mc.addConnectionEventListener(this);
	}

	/**
	 * Initializes the wrapper and associates the underlying ManagedConnection with
	 * the transaction manager.
	 */
	public void init(ConnectionManagerImpl cm, Logger logger) throws ResourceException{
		// super.init must run first because associateManagedConnectionWithTM needs connMan.
		super.init(cm, logger);
		try{
			associateManagedConnectionWithTM();
		}catch( Exception e){
			logger.
			    logError(RB.getString(XAConnectionWrapper.class,"LocalTxConnectionWrapper.errorAssociatingTx"),e);
			// The handle is not handed out, so the wrapper goes back to the pool and the caller
			// gets the failure.
			connMan.getCpool().returnObject(this);
			throw new ResourceException(e);
		}
	}

	/**
	 * Enlists the XAResource of the ManagedConnection with the current transaction.
	 * If no transaction is in progress then this method does nothing and the user will
	 * have to start the transaction themselves.
	 */
	public void associateManagedConnectionWithTM() throws Exception{
		// Clears any association left from an earlier use of this pooled wrapper.
		associatedTx = null;
		setAssociatedXid(null);
		
		TransactionManager tm = connMan.getTransactionManager();
		// The cast needs the transaction manager to return TyrexTransaction, which is used for
		// getXid().
		TyrexTransaction tx = (TyrexTransaction)tm.getTransaction();
		if( tx != null && tx.getStatus() != javax.transaction.Status.STATUS_COMMITTED &&
			    tx.getStatus() != javax.transaction.Status.STATUS_ROLLEDBACK){

			// The adapter's own XAResource is enlisted, so the manager drives start, prepare and
			// commit on it directly. A refused enlistment leaves the wrapper unassociated.
			if( !tx.enlistResource(manConn.getXAResource()) )
				throw new ResourceException(RB.getString(XAConnectionWrapper.class,"LocalTxConnectionWrapper.errorAssociatingTx"));
			// Registered now, while the transaction is still active, so that afterCompletion comes
			// however the transaction stands when the client closes.
			tx.registerSynchronization(this);
			associatedTx = tx;
			setAssociatedXid(tx.getXid());
		}
	}

	/** 
	 * Called when the underlying connection has been closed by the user and the 
	 * transaction needs to be committed or rolled back.  If no transaction is associated
	 * with this wrapper, then the logical close proceeds to the physical close.  If the
	 * transaction has already been committed or rolledback then the associated tx is cleaned up.
	 * If a transaction is in progress then it is left to be cleaned up on transaction
	 * commit or rollback.
	 * 
	 * @param tmFlag the flag to pass to the delistResource call when the
	 * transaction is still active
	 */
	public void close(int tmFlag)throws Exception{
		if( associatedTx == null){
			cleanup();
		}else{
			switch( associatedTx.getStatus()){
			// Completion is already under way, so there is no delist. Cleanup waits for
			// afterCompletion.
			case javax.transaction.Status.STATUS_PREPARED:
			case javax.transaction.Status.STATUS_PREPARING:
			case javax.transaction.Status.STATUS_COMMITTING:
			case javax.transaction.Status.STATUS_ROLLING_BACK:
				break;
			case javax.transaction.Status.STATUS_ACTIVE:
			case javax.transaction.Status.STATUS_MARKED_ROLLBACK:
				// Delists the same adapter XAResource that was enlisted, passing the caller's
				// flag.
				associatedTx.delistResource(manConn.getXAResource(),tmFlag);
				break;
			default:
				// A finished transaction, or any other status, is cleaned up now.
				cleanup();
				return;
			}
			// Stays true until afterCompletion finishes cleanup.
			waitForTxClose = true;
		}
	}

	/**
	 * Synchronization callback invoked by the TM prior to the commit or rollback of
	 * the tranaction
	 */
	public void beforeCompletion(){

	}

	/**
	 * Synchronization callback invoked by the TM after to the commit or rollback of
	 * the tranaction and that called the cleanup method on this wrapper
	 */
	public void afterCompletion(int status){
		// A connection the client still holds is cleaned up when the client closes it.
		if( !waitForTxClose )
			return;
		try{
			// active is cleared first so that a close event arriving during cleanup is ignored.
			active = false;
			cleanup();
			waitForTxClose = false;
		}catch( Exception e){
			logger.logError(RB.getString(XAConnectionWrapper.class,
						     "LocalTxConnectionWrapper.errorCleaningUpConnection",
						     connMan.getJndiName()),
					e);
		}
	}

	/**
	 * Expires this pool connection so that its physical connection is
	 * destroyed
	 */
	public void expire(){
		try{
			manConn.destroy();
		}catch( ResourceException e){
			logger.
			    logError(RB.getString(XAConnectionWrapper.class,
						  "LocalTxConnectionWrapper.errorDestroyingMC"),
				     e);
		}
	}

	/**
	 * Callback for a connection object (JDBC connection, JMS session, etc)that
	 * has been closed by the client and will cause the transaction
	 * associated with this connection to be completed.
	 */
	public void connectionClosed(ConnectionEvent event){
		try{
			/* User does not have the active connection anymore, close the connection */
			if( active ){
				// TMSUCCESS delists the branch as finished normally, so it may still commit.
				close(XAResource.TMSUCCESS);
			}else{
				logger.logWarning(RB.getString(XAConnectionWrapper.class,"LocalTxConnectionWrapper.ignoreConnectionClose"));
			}

		}catch(Exception e){
			logger.logError(RB.getString(XAConnectionWrapper.class,
						"NoTxConnectionWrapper.errorClosingConnection",
						connMan.getJndiName()),
					e);
		}
	}

	public void cleanup() throws Exception{
		// The managed connection is reset before the wrapper is marked inactive and returned to
		// the pool, which is the last step.
		manConn.cleanup();
		active = false;
		connectionHandle = null;
		connMan.setConnInactive(this);
		connMan.getCpool().returnObject(this);
	}

	/**
	 * Callback from connection pool on the occurance of an unrecoverable 
	 * error on the underlying connection.
	 */
	public void connectionErrorOccurred(ConnectionEvent event){
		ManagedConnection mc  = (ManagedConnection)event.getSource();
		mc.removeConnectionEventListener(this);
		try{
		    // If the connection fails while its transaction is still open, the branch is delisted
		    // with TMFAIL. Any exception is swallowed so that the expire below always runs.
		    if( active && 
			associatedTx.getStatus() != javax.transaction.Status.STATUS_COMMITTED && 
			associatedTx.getStatus() != javax.transaction.Status.STATUS_ROLLEDBACK){
			
			associatedTx.delistResource(mc.getXAResource(),XAResource.TMFAIL);

		    }
		}catch( Exception e){}
		
		logger.logError(RB.getString(XAConnectionWrapper.class,
					     "NoTxConnectionWrapper.connectionError",
					     connMan.getJndiName()));

		// The wrapper is expired, not returned, so the failed connection is not reused.
		connMan.getCpool().expire(this);
	}

	public void localTransactionStarted(ConnectionEvent ce){
	}

	public void localTransactionCommitted(ConnectionEvent ce){
	}

	public void localTransactionRolledback(ConnectionEvent ce){
	}

	
}
