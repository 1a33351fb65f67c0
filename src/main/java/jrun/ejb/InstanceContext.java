/*
 * Implements the EJBContext calls shared by every kind of bean context, on behalf of one Instance
 * whose current operation code and transaction type drive the checks. Most accessors first pass
 * the instance's current operation to the Operations object given at construction. They then
 * return a stored reference or query the container's transaction or security manager. The home,
 * local home, EJB object and local object references are held here and stay null until their
 * setters run. The paired Instance must already carry its operation and transaction type before
 * the bean calls into this context; Instance.setOperation and the factories set these around each
 * bean callback.
 */
package jrun.ejb;

import java.security.Identity;
import java.security.Principal;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import jrun.ejb.operations.Operations;
import jrun.security.SimplePrincipal;
import jrun.transaction.TransactionTypes;

import solberel.util.RB;

/**
 * This base class implements the behavior that the various InstanceContext
 * classes must have in common.  Each flavor of the container extends this
 * base class to implement its own unique behavior.
 */

public abstract class InstanceContext implements EJBContext
{
    /**
     * Supplies the transaction manager, security manager, metadata and role links used below; it
     * is set once, by the constructor.
     */
    private EJBContainer    ejbContainer;

    private EJBHome         ejbHome;

    private EJBLocalHome    ejbLocalHome;

    private EJBLocalObject  ejbLocalObject;

    private EJBObject       ejbObject;

    /**
     * Shared with subclasses and read on every call for the current principal, operation and
     * transaction type, so answers change as the instance moves between callbacks.
     */
    protected Instance      instance;

    protected Operations    operations;    // class that knows which bean
                                           // operations are allowed and
                                           // which aren't

    /**
     * Constructs an <code>InstanceContext</code>.
     * @param instance
     * @param operations
     */
    public InstanceContext(Instance instance, Operations operations,
                           EJBContainer ejbContainer)
    {
        // The constructor does not register itself with the instance; the factory calls
        // Instance.setInstanceContext afterwards to complete the pairing.
        this.instance = instance;
        this.operations = operations;
        this.ejbContainer = ejbContainer;
    }

    /** @return associated EJBContainer */
    public EJBContainer getEJBContainer()
    {
        return this.ejbContainer;
    }

    /**
     * @deprecated
     */
    public Properties getEnvironment()
    {
        // Always throws, as do getCallerIdentity and isCallerInRole(Identity).
        throw new EJBException(RB.getString(this, "InstanceContext.Deprecated"));
    }

    /**
     * @deprecated
     */
    public Identity getCallerIdentity()
    {
        throw new EJBException(RB.getString(this, "InstanceContext.Deprecated"));
    }

    /**
     * Returns the caller's Principal
     */
    public Principal getCallerPrincipal()
    {
        operations.checkAllowedOperations(2,
                                               instance.getOperation());

        // A null principal, as left by Instance.clear(), yields null rather than an exception;
        // otherwise the wrapped real principal is returned.
        SimplePrincipal p = instance.getPrincipal();

        return (p == null)
                    ? null
                    : p.getRealPrincipal();
    }

    public EJBHome getEJBHome()
    {
        operations.checkAllowedOperations(0, instance.getOperation());

        return this.ejbHome;
    }

    public EJBLocalHome getEJBLocalHome()
    {
        operations.checkAllowedOperations(1, instance.getOperation());

        return this.ejbLocalHome;
    }

    public EJBObject getEJBObject()
    {
        // Assumes the container is a ClientInvokableContainer. The remote-view check runs before
        // the operation check, so a bean with no remote view gets an IllegalStateException naming
        // the bean whatever its current operation.
        ClientInvokableContainer clientInvokableContainer = (ClientInvokableContainer)ejbContainer;

        if (!clientInvokableContainer.isRemote()) {
            String message = RB.getString(this, "InstanceContext.NoEJBObject",
                                          ejbContainer.getEJBMetaData().
                                          getEJBName());
            throw new IllegalStateException(message);
        }

        operations.checkAllowedOperations(4, instance.getOperation());

        return this.ejbObject;
    }

    public EJBLocalObject getEJBLocalObject()
    {
        ClientInvokableContainer clientInvokableContainer = (ClientInvokableContainer)ejbContainer;

        // Same order as getEJBObject, but it tests for a local view instead of a remote one.
        if (!clientInvokableContainer.isLocal()) {
            String message = RB.getString(this, "InstanceContext.NoEJBLocalObject",
                                          ejbContainer.getEJBMetaData().
                                          getEJBName());
            throw new IllegalStateException(message);
        }

        operations.checkAllowedOperations(5, instance.getOperation());

        return this.ejbLocalObject;
    }

    /**
     * Returns the <code>Instance</code> associated with this context.
     */
    public Instance getInstance()
    {
        return this.instance;
    }

    public abstract UserTransaction getUserTransaction();

    /**
     * EJB 2.1; the beans of EJB 2.0 have no timers.
     */
    public javax.ejb.TimerService getTimerService()
    {
        throw new IllegalStateException(RB.getString(this, "InstanceContext.NoTimerService"));
    }

    /**
     * Returns whether the transaction has been marked rollback only.
     */
    public boolean getRollbackOnly() {
        // The type is whatever the instance's current operation set. For example, inside
        // Instance.afterBegin it is the type the metadata gives for afterBegin, and the original
        // is restored when that callback ends.
        byte methodTransactionType = instance.getTransactionType();

        // only allowed for some container-managed transaction types
        if (methodTransactionType != TransactionTypes.NOT_SUPPORTED && methodTransactionType != TransactionTypes.NEVER &&
            methodTransactionType != TransactionTypes.SUPPORTS) {

            operations.checkAllowedOperations(6, instance.getOperation());

            // Only STATUS_MARKED_ROLLBACK yields true; an active or committed status yields false.
            // A SystemException from the manager is rethrown as IllegalStateException carrying
            // only its message.
            int status = -1;
            try{
                status = ejbContainer.getTransactionManager().getStatus();
                return ((status == Status.STATUS_MARKED_ROLLBACK) ? true : false);
            } catch(SystemException systemException){
                throw new IllegalStateException(systemException.getMessage());
            }
        } else {
            String message = RB.getString(this, "InstanceContext.GetRollbackOnlyNotAllowed");
            throw new IllegalStateException(message);
        }
    }

    /**
     * Marks the transaction as rollback only.
     */
    public void setRollbackOnly()
    {
        // Uses the same transaction-type gate as getRollbackOnly. When the gate passes, the mark
        // goes to the container's transaction manager, which applies it to the transaction
        // associated with the current thread.
        byte methodTransactionType = instance.getTransactionType();

        // only allowed for some container-managed transaction types
        if (methodTransactionType != TransactionTypes.NOT_SUPPORTED && methodTransactionType != TransactionTypes.NEVER &&
            methodTransactionType != TransactionTypes.SUPPORTS) {

            operations.checkAllowedOperations(7, instance.getOperation());

            try{
                ejbContainer.getTransactionManager().setRollbackOnly();
            } catch(SystemException systemException){
                throw new IllegalStateException(systemException.getMessage());
            }
        } else {
            String message = RB.getString(this, "InstanceContext.SetRollbackOnlyNotAllowed");
            throw new IllegalStateException(message);
        }
    }

    /**
     * @deprecated
     */
    public boolean isCallerInRole(Identity id)
    {
        // The operation check runs before the unconditional deprecation exception.
        operations.checkAllowedOperations(3, instance.getOperation());

        throw new EJBException(RB.getString(this, "InstanceContext.Deprecated"));
    }

    /**
     * Returns whether the caller is in a given role.
     * @param id security role to check
     */
    public boolean isCallerInRole(String id)
    {
        operations.checkAllowedOperations(3, instance.getOperation());

        boolean inRole = true;

        String idRole = null;

        if (ejbContainer instanceof ClientInvokableContainer) {

            // A role link maps the role name the bean uses to a security role. For example, if id
            // "admin" links to "administrators", the checks below use "administrators". Containers
            // that are not a ClientInvokableContainer, and ids with no link, fall back to id
            // itself.
            idRole = ((ClientInvokableContainer)ejbContainer).getRoleLink(id);
        }

        if (idRole == null) {
            idRole = id;
        }

        SimplePrincipal principal = instance.getPrincipal();

        // A principal of type ROLE matches at once when its name equals the resolved role.
        // Otherwise the security manager decides from a one-element permission set:
        // checkSharedPrincipals for ROLE principals, isPrincipalInRole for every other type.
        if (principal.getType().equals("ROLE")) {
            if (principal.getName().equals(idRole)) {
                inRole = true;
            } else {
                Set permissions = new HashSet();

                permissions.add(idRole);

                inRole = ejbContainer.getSecurityManager().
                    checkSharedPrincipals(permissions, principal);
            }
        } else {
            Set permissions = new HashSet();

            permissions.add(idRole);

            inRole = ejbContainer.getSecurityManager().
                isPrincipalInRole(principal, permissions, null);
        }

        return inRole;
    }

    /**
     * These setters are called by code outside this class after construction; until then the
     * matching getter returns null.
     */
    public void setEJBHome(EJBHome ejbHome)
    {
        this.ejbHome = ejbHome;
    }

    public void setEJBLocalHome(EJBLocalHome ejbLocalHome)
    {
        this.ejbLocalHome = ejbLocalHome;
    }

    public void setEJBLocalObject(EJBLocalObject ejbLocalObject)
    {
        this.ejbLocalObject = ejbLocalObject;
    }

    public void setEJBObject(EJBObject ejbObject)
    {
        this.ejbObject = ejbObject;
    }
}
