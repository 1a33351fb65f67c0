package jrun.connector;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import solberel.util.RB;

/**
 * XAResource class for ManagedConnections that support Local Transactions.
 * The LocalTransaction tracks the state of the underlying local transaction
 * and reports the state of the transaction (and which op is called) to the
 * transaction manager.
 * 
 * 
 */
public class LocalTxXAResource implements XAResource{

	private LocalTxConnectionWrapper conWrap = null;
	private ManagedConnection mc = null;
	private Xid currentTx = null;
	
	/**
	 * @param conWrap  the connection wrapper used to associate
	 * this class with the transaciton when it has been enlisted
	 */
	public LocalTxXAResource(LocalTxConnectionWrapper conWrap){
		this.conWrap = conWrap;
		// The managed connection is captured once here. The wrapper's connection must therefore be
		// set before this constructor runs.
		mc = conWrap.getManagedConnection();
	}

	/**
	 * @return the ManagedConnection behind this XAResource
	 */
	public ManagedConnection getManagedConnection(){
		return mc;
	}

	/** 
	 * See if the passed in Xid is currently enlisted with this XAResource
	 * @param xid the transaction Id used to check if the pool has been associated with
	 * 
	 * @exception XAException thrown if the passed in Xid does not equal the current tx id
	 */
	private void assertCurrentTX(Xid xid) throws XAException{
		// Xids are compared by equals(), so commit and rollback accept any Xid equal to the one
		// passed to start; a different one, or none started, fails with XAER_INVAL.
		if( currentTx == null || !currentTx.equals(xid) )
			throw new XAException(XAException.XAER_INVAL);
	}


	/**
	 * Commit the transaction associated with this ManagedConnection
	 */
	public void commit(Xid xid, boolean onePhase)throws XAException{
		assertCurrentTX(xid);

		try{
			javax.resource.spi.LocalTransaction lt = mc.getLocalTransaction();
			// onePhase is ignored. Both one-phase and two-phase completion do the same local
			// commit.
			lt.commit();
		}catch(ResourceException e){
			conWrap.getLogger().logError(RB.getString(LocalTxXAResource.class,
						     "LocalTxXAResource.errorCommittingLocalTx"),e);
			// The adapter's failure is logged, then reported to the manager as XAER_RMERR.
			throw new XAException(XAException.XAER_RMERR);
		}
	}

	/**
	 * Does nothing; the local transaction is only completed by commit
	 * or rollback.
	 */
	public void end(Xid xid, int flags) throws XAException{

	}

	
	/**
	 * Does nothing; no transaction state is kept to forget.
	 */
	public void forget(Xid xid)throws XAException{
	}

	/**
	 * @return always 0, no transaction timeout is kept.
	 */
	public int getTransactionTimeout() throws XAException{
		return 0;
	}

	/**
	 * @return a true if the XARes equals this XAResource or the underlying
	 * ManagedConnection equals this XAResource's MC
	 */
	public boolean isSameRM(XAResource xares) throws XAException{
		if( this == xares)
			return true;
		if( xares == null )
			return false;

		//check by comparing the managed connections
		if (xares instanceof LocalTxXAResource) {
		    LocalTxXAResource localXaRes = (LocalTxXAResource)xares;
		    ManagedConnection manConn = localXaRes.getManagedConnection();
		    // Two of these resources are the same resource manager only when they wrap equal
		    // managed connections. Resources of any other type never match.
		    if( manConn.equals(mc) )
			return true;
		}
		
		return false;
	}

	/**
	 * @return XA_OK because the local transaction is only completed
	 * on commit or rollback.
	 */
	public int prepare(Xid xid) throws XAException{
		// Votes OK without doing any work. The real outcome is decided only in commit or rollback.
		return XA_OK;
	}

	/**
	 * XA-specific; always returns an empty Xid list
	 */
	public Xid[] recover(int flag) throws XAException{
		// Local transactions leave nothing in doubt, so there is nothing to recover.
		return new Xid[0];
	}

	/**
	 * Rollback the transaction associated with this LocalTxXAResource
	 */
	public void rollback(Xid xid)throws XAException{
		assertCurrentTX(xid);
		try{
			javax.resource.spi.LocalTransaction lt = mc.getLocalTransaction();
			lt.rollback();
		}catch(ResourceException e){
			conWrap.getLogger().logError(RB.getString(LocalTxXAResource.class,
						     "LocalTxXAResource.errorRollingbackLocalTx"),e);
			throw new XAException(XAException.XAER_RMERR);
		}
	}


	/**
	 * Always returns false because transaction timeouts cannot be set on a
	 * Local TX MC.
	 *
	 * @param seconds set the transaction timeout
	 */
	public boolean setTransactionTimeout(int seconds) 
		throws XAException{
		return false;
	}

	/**
	 * Start a new transaction by starting the Underlying LocalTransaction
	 *
	 * @param xid the transaction to associate with the underlying ManagedConnection
	 * @param flags ignored
	 */
	public void start(Xid xid, int flags) throws XAException{
		try{
			javax.resource.spi.LocalTransaction lt = mc.getLocalTransaction();
			lt.begin();
		}catch( ResourceException e){
			conWrap.getLogger().logError(RB.getString(LocalTxXAResource.class,
						     "LocalTxXAResource.errorBeginningLocalTx"),e);
			// The failure reaches the manager, which then does not enlist this resource.
			throw new XAException(XAException.XAER_RMERR);
		}
		currentTx = xid;
	}
}
