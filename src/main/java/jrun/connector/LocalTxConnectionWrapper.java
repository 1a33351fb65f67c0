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

/**
 * A wrapper class of the actual ManagedConnection provided by the 
 * resource adapter.  When using Local Transactions the Resource Adapter
 * provides a LocalTransaction class to manage the underlying local
 * transaction.  This class provides a wrapper around that class so that it
 * can be managed by the transaction manager.  The interaction between this
 * class to the transaction manager is by the LocalTxXAResource class.
 * 
 * 
 */

public class LocalTxConnectionWrapper extends JRunConnectionWrapper implements Synchronization,ConnectionEventListener{

	private Transaction associatedTx = null;
	private LocalTxXAResource localXaResource = null;
	
	/**
	 * Constructs a new wrapper for the specified ManagedConnection.
	 * 
	 * @param mc the specified ManagedConnection
	 * @param s	 the Subject associated with the ManagedConnection
	 * @param cxRequestInfo	the ConnectionRequestInfo associated with 
	 * the ManagedConnection
	 */
	public LocalTxConnectionWrapper(ManagedConnection mc, 
					Subject s, 
					ConnectionRequestInfo cxRequestInfo){
		// The superclass constructor runs first so that getManagedConnection() and getLogger() in
		// LocalTxXAResource see this wrapper's values.
		super(mc,s,cxRequestInfo);
		// One XAResource is made per wrapper and reused for every transaction this wrapper is
		// enlisted in.
		localXaResource = new LocalTxXAResource(this);
		// Registers for close and error events from the adapter. Without this, connectionClosed
		// never runs and the wrapper is never returned to the pool.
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
			    logError(RB.getString(LocalTxConnectionWrapper.class,"LocalTxConnectionWrapper.errorAssociatingTx"),e);
			// The handle is not handed out, so the wrapper goes back to the pool and the caller
			// gets the failure.
			connMan.getCpool().returnObject(this);
			throw new ResourceException(e);
		}
	}

	/**
	 * Associates the ManagedConnection with the current transaction and which will
	 * cause the start() method on the LocalTxXAResource to be called so that the
	 * local transaction can be started.
	 * If no transaction is in progress then this method does nothing and the user will
	 * have to start the transaction themselves.
	 */
	public void associateManagedConnectionWithTM() throws Exception{
		// Clears any association left from an earlier use of this pooled wrapper before a new one
		// is looked up.
		associatedTx = null;
		setAssociatedXid(null);
		
		TransactionManager tm = connMan.getTransactionManager();
		// The cast needs the transaction manager to return TyrexTransaction, which is used for
		// getXid().
		TyrexTransaction tx = (TyrexTransaction)tm.getTransaction();
		// A transaction that is already committed or rolled back is not enlisted in. The wrapper
		// is then left with no transaction.
		if( tx != null && tx.getStatus() != javax.transaction.Status.STATUS_COMMITTED &&
			    tx.getStatus() != javax.transaction.Status.STATUS_ROLLEDBACK){

			// Enlisting makes the manager call start() on localXaResource, which begins the local
			// transaction. associatedTx is set only after enlist returns, so if it throws or
			// refuses the resource the wrapper stays unassociated.
			if( !tx.enlistResource(localXaResource) )
				throw new ResourceException(RB.getString(LocalTxConnectionWrapper.class,"LocalTxConnectionWrapper.errorAssociatingTx"));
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
			// Completion is already under way. The resource is not delisted, and cleanup waits for
			// afterCompletion.
			case javax.transaction.Status.STATUS_PREPARED:
			case javax.transaction.Status.STATUS_PREPARING:
			case javax.transaction.Status.STATUS_COMMITTING:
			case javax.transaction.Status.STATUS_ROLLING_BACK:
				break;
			case javax.transaction.Status.STATUS_ACTIVE:
			case javax.transaction.Status.STATUS_MARKED_ROLLBACK:
				// The transaction is still open, so the resource is delisted with the caller's
				// flag before cleanup is deferred.
				associatedTx.delistResource(localXaResource,tmFlag);
				break;
			default:
				// Any other status, such as committed, rolled back or no transaction, is cleaned
				// up now. The early return skips waiting for afterCompletion.
				cleanup();
				return;
			}
			// Stays true until afterCompletion finishes cleanup, so the wrapper counts as held by
			// the transaction until then.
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
			// active is cleared first so that a connectionClosed arriving during cleanup is
			// ignored.
			active = false;
			cleanup();
			// This is reached only if cleanup succeeds. When cleanup throws, waitForTxClose stays
			// true.
			waitForTxClose = false;
		}catch( Exception e){
			logger.logError(RB.getString(LocalTxConnectionWrapper.class,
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
			    logError(RB.getString(LocalTxConnectionWrapper.class,
						  "LocalTxConnectionWrapper.errorDestroyingMC"),
				     e);
		}
	}

	/**
	 * Callback for a connection object (JDBC connection, JMS session, etc)that
	 * has been closed by the client and will therefore cause the transaction
	 * associated with this connection to be completed.
	 */
	public void connectionClosed(ConnectionEvent event){
		try{
			/* User does not have the active connection anymore, close the connection */
			if( active ){
				// TMSUCCESS delists the branch as finished normally, so the manager may still
				// commit it.
				close(XAResource.TMSUCCESS);
			}else{
				// If the wrapper is not active, the close is ignored, so a repeated close event
				// cannot return the wrapper to the pool twice.
				logger.logWarning(RB.getString(LocalTxConnectionWrapper.class,"LocalTxConnectionWrapper.ignoreConnectionClose"));
			}

		}catch(Exception e){
			logger.logError(RB.getString(LocalTxConnectionWrapper.class,
						"NoTxConnectionWrapper.errorClosingConnection",
						connMan.getJndiName()),
					e);
		}
	}

	public void cleanup() throws Exception{
		// The managed connection is reset before the wrapper goes back to the pool, so the next
		// borrower never sees old state. returnObject comes last.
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
		// Stops listening so later events from the failed connection do not reach this wrapper.
		mc.removeConnectionEventListener(this);
		logger.logError(RB.getString(LocalTxConnectionWrapper.class,
					     "NoTxConnectionWrapper.connectionError",
					     connMan.getJndiName()));

		// The wrapper is expired rather than returned to the pool, so the broken connection is not
		// handed out again.
		connMan.getCpool().expire(this);
	}

	/**
	 * Local transaction events are ignored. Transaction boundaries are driven through
	 * LocalTxXAResource.
	 */
	public void localTransactionStarted(ConnectionEvent ce){
	}

	public void localTransactionCommitted(ConnectionEvent ce){
	}

	public void localTransactionRolledback(ConnectionEvent ce){
	}
}
