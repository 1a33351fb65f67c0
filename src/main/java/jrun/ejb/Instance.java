package jrun.ejb;

import java.io.Serializable;

import javax.ejb.EJBException;
import javax.ejb.EnterpriseBean;
import javax.ejb.SessionSynchronization;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.xa.Xid;

import jrun.ejb.operations.Operations;
import jrun.security.SimplePrincipal;
import jrun.transaction.TransactionTypes;

import solberel.util.RB;

/**
 * The <code>Instance</code> class is an abstract class that represents an individual
 * bean instance.  To be concrete, it must be subclassed, for example by
 * <code>SessionInstance</code>.
 * <p>
 * An instance is either in use (serving a client request) or idle (waiting in a
 * queue to serve a request).
 */

public abstract class Instance implements Synchronization, Serializable
{
    protected EnterpriseBean    enterpriseBean;     // the bean this instance wraps

    protected InstanceContext   instanceContext;    // the context for this instance

    private   SimplePrincipal  principal;          // the per-instance security principal

    private   Object            id;                 // identity (primary key)

    /**
     * Nested lock() calls are counted; the instance counts as locked while this is above zero, and
     * unlock() never takes it below zero.
     */
    private   int               locked        = 0;  // transaction lock count

    private   boolean           isInUse       = false;

    private   Operations        operations;         // class that knows which bean
                                                    // operations are allowed and
                                                    // which aren't

    private   int               operation;

    private   byte              transactionType;

    private   Xid               xid;                // the per-instance transaction

    /**
     * Returns this instance's enterprise bean.
     */
    public EnterpriseBean getEnterpriseBean()
    {
        return this.enterpriseBean;
    }

    /**
     * Sets this instance's enterprise bean.
     * @param enterpriseBean the bean this instance wraps
     */
    public void setEnterpriseBean(EnterpriseBean enterpriseBean)
    {
        this.enterpriseBean = enterpriseBean;
    }

    /**
     * Returns this instance's identity.
     */
    public Object getID()
    {
        return this.id;
    }

    /**
     * Sets this instance's identity.
     * @param id the instance's identity (primary key)
     */
    public void setID(Object id)
    {
        this.id = id;
    }

    public boolean isInUse()
    {
        return this.isInUse;
    }

    /**
     * Sets this instance's state to either in-use or idle.
     * @param use whether the instance is in use
     */
    public void setInUse(boolean use)
    {
        this.isInUse = use;
    }

    /**
     * Returns this instance's context.
     */
    public InstanceContext getInstanceContext()
    {
        return this.instanceContext;
    }

    /**
     * Sets this instance's context.
     * @param context the instance context
     */
    public void setInstanceContext(InstanceContext context)
    {
        this.instanceContext = context;
    }

    /**
     * Returns this instance's security principal.
     */
    public SimplePrincipal getPrincipal()
    {
        return this.principal;
    }

    /**
     * Sets this instance's security principal.
     * @param principal
     */
    public void setPrincipal(SimplePrincipal principal)
    {
        this.principal = principal;
    }

    /**
     * Increments the transaction lock count.
     */
    public void lock()
    {
        locked++;
    }

    /**
     * Decrements the transaction lock count.
     */
    public void unlock()
    {
        // An unlock() with no matching lock() is ignored, so the count stays at zero rather than
        // going negative and absorbing a later lock().
        if (locked > 0) {
            locked--;
        }
    }

    /**
     * Returns whether the instance is transaction-locked.
     */
    public boolean isLocked()
    {
        if (locked > 0) {
            return true;
        }
        return false;
    }

    /**
     * Clears this instance's identity, lock count, and principal.
     */
    public void clear()
    {
        // Only identity, lock count and principal are dropped; the in-use flag, operation,
        // transaction type, Xid, bean and context keep their values.
        this.id        = null;
        this.locked    = 0;
        this.principal = null;
    }

    public int getOperation()
    {
        return operation;
    }

    public Operations getOperations()
    {
        return this.operations;
    }

    public void setOperations(Operations operations)
    {
        this.operations = operations;
    }

    public byte getTransactionType()
    {
        return transactionType;
    }

    public void setOperation(int operation, byte transactionType)
    {
        this.operation = operation;

        this.transactionType = transactionType;
    }

    /**
     * Puts the instance back to operation -1 and transaction type UNSPECIFIED; the factory calls this on
     * exit, so every instance it returns starts with these values.
     */
    public void unsetOperation()
    {
        this.operation = -1;

        this.transactionType = TransactionTypes.UNSPECIFIED;
    }

    public Xid getXid()
    {
        return this.xid;
    }

    public void setXid(Xid xid)
    {
        this.xid = xid;
    }

    /**
     * Called by the transaction manager after a transaction has begun on
     * this instance.
     */
    public void afterBegin() throws EJBException
    {
        // Saved before the try so the finally block can put back the caller's class loader and
        // operation even when the callback fails.
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();

        int originalOperation = getOperation();
        byte originalTransactionType = getTransactionType();

        try {
            EJBContainer ejbContainer = instanceContext.getEJBContainer();

            byte methodTransactionType =
                ejbContainer.getEJBMetaData().getMethodTransactionType("afterBegin",
                                                                       new Class[0], true);

            // While the bean runs afterBegin, InstanceContext checks calls against operation 7 and
            // the metadata's transaction type for afterBegin, not against whatever the caller was
            // running.
            setOperation(7, methodTransactionType);

            // The bean's callback runs with the container's class loader as the context loader;
            // the finally block restores the caller's.
            Thread.currentThread().setContextClassLoader(ejbContainer.getClassLoader());

            ((SessionSynchronization)getEnterpriseBean()).afterBegin();

        }  catch(Exception ee) {
            // Every Exception, including a ClassCastException from a bean that does not implement
            // SessionSynchronization, is logged and not rethrown, so none reaches the transaction
            // manager.
            String message = RB.getString(this, "Instance.afterBeginFailure");
            instanceContext.getEJBContainer().getLogger().logError(message, ee);
        }  finally {
            // restore the classloader and operation
            Thread.currentThread().setContextClassLoader(originalClassLoader);
            setOperation(originalOperation, originalTransactionType);
        }
    }

    /**
     * Called by the transaction manager before a transaction is completed on
     * this instance.
     */
    public void beforeCompletion() throws EJBException
    {
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();

        int originalOperation = getOperation();
        byte originalTransactionType = getTransactionType();

        try {
            EJBContainer ejbContainer = instanceContext.getEJBContainer();

            byte methodTransactionType =
                ejbContainer.getEJBMetaData().getMethodTransactionType("beforeCompletion",
                                                                       new Class[0], true);

            // Same save, switch and restore pattern as afterBegin, with operation 8 during the
            // callback.
            setOperation(8, methodTransactionType);

            Thread.currentThread().setContextClassLoader(ejbContainer.getClassLoader());

            ((SessionSynchronization)getEnterpriseBean()).beforeCompletion();

        }  catch(Exception ee) {
            // The failure is logged and thrown on to the transaction manager, which then rolls
            // the transaction back instead of committing it.
            String message = RB.getString(this, "Instance.beforeCompletionFailure");
            instanceContext.getEJBContainer().getLogger().logError(message, ee);
            throw new EJBException(message, ee);
        }  finally {
            // restore the classloader and operation
            Thread.currentThread().setContextClassLoader(originalClassLoader);
            setOperation(originalOperation, originalTransactionType);
        }
    }

    /**
     * Called by the transaction manager after a transaction has completed on this
     * instance.
     */
    public void afterCompletion(int status)
    {
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();

        int originalOperation = getOperation();
        byte originalTransactionType = getTransactionType();

        try {
            EJBContainer ejbContainer = instanceContext.getEJBContainer();

            byte methodTransactionType =
                ejbContainer.getEJBMetaData().getMethodTransactionType("afterCompletion",
                                                                       new Class[0], true);

            // Operation 9 is in force while the bean runs afterCompletion.
            setOperation(9, methodTransactionType);

            Thread.currentThread().setContextClassLoader(ejbContainer.getClassLoader());

            // Only STATUS_COMMITTED is reported as committed; every other status, rolled back or
            // unknown alike, reaches the bean as false.
            if (status == Status.STATUS_COMMITTED) {
                ((SessionSynchronization)getEnterpriseBean()).afterCompletion(true);

            } else {
                ((SessionSynchronization)getEnterpriseBean()).afterCompletion(false);
            }

        }  catch(Exception ee) {
            String message = RB.getString(this, "Instance.afterCompletionFailure");
            // Logged and not rethrown; the transaction outcome is already fixed by this point.
            instanceContext.getEJBContainer().getLogger().logError(message, ee);
        }  finally {
            // restore the classloader and operation
            Thread.currentThread().setContextClassLoader(originalClassLoader);
            setOperation(originalOperation, originalTransactionType);
        }
    }
}
