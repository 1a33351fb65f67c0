/*
 * Ties a pooled ManagedConnection to the subject and request info used to get handles from it. It
 * also holds the state the manager reads: the active and waitForTxClose flags and the associated
 * Xid. After checkout, init must run before getConnectionHandle; until then getConnectionHandle
 * returns null. The pool's factory builds instances as one of the no-transaction, local or XA
 * subclasses.
 */
package jrun.connector;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.Subject;
import javax.transaction.xa.Xid;

import solberel.logger.Logger;
import solberel.util.RB;

public class JRunConnectionWrapper
{
    protected ConnectionManagerImpl connMan = null;
    protected ManagedConnection manConn = null;
    protected Object connectionHandle = null;
    protected Subject subj = null;
    /**
     * The pool overwrites this on each reuse, so handles are asked for with the current request's
     * info.
     */
    protected ConnectionRequestInfo cxRequestInfo = null;
    protected Logger logger = null;
    protected boolean active = true;
    /**
     * The manager shares this wrapper's connection only when both this flag and active are true.
     */
    protected boolean waitForTxClose = false;
    /**
     * The key the manager stores this wrapper under; it stays null until setAssociatedXid is
     * called.
     */
    protected Xid associatedXid = null;

    public JRunConnectionWrapper(ManagedConnection mc, Subject s, ConnectionRequestInfo cxRequestInfo)
    {
        this.manConn = mc;
        this.subj = s;
        this.cxRequestInfo = cxRequestInfo;
    }

    public void init(ConnectionManagerImpl cm, Logger logger) throws ResourceException
    {
        // Resetting active here makes a wrapper reused from the pool count as active again.
        this.active = true;
        connMan = cm;
        this.logger = logger;
        try
        {
            // get the connection
            this.connectionHandle = manConn.getConnection(subj, cxRequestInfo);
        } catch (ResourceException e)
        {
            // The failure is logged and passed on, so the caller receives no stale handle.
            logger.logError(RB.getString(JRunConnectionWrapper.class, "JRunConnectionWrapper.errorGettingConnectionHandle", connMan.getJndiName()), e);
            throw e;
        }
    }

    public ManagedConnection getManagedConnection()
    {
        return manConn;
    }

    public Object getConnectionHandle()
    {
        return connectionHandle;

    }

    public Logger getLogger()
    {
        return logger;
    }

    public void expire()
    {
        try
        {
            // Destroying the physical connection ends it for good; a failure is logged and not
            // thrown, so pool expiry carries on.
            manConn.destroy();
        } catch (ResourceException e)
        {
            logger.logError(RB.getString(JRunConnectionWrapper.class, "JRunConnectionWrapper.errorGettingConnectionHandle"), e);
        }
    }

    public boolean isWaitForTxClose()
    {
        return waitForTxClose;
    }

    public void setWaitForTxClose(boolean waitForTxClose)
    {
        this.waitForTxClose = waitForTxClose;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }


    public Xid getAssociatedXid()
    {
        return associatedXid;
    }

    protected void setAssociatedXid(Xid associatedXid)
    {
        this.associatedXid = associatedXid;
    }
}
