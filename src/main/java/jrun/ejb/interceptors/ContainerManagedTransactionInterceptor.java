package jrun.ejb.interceptors;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionSynchronization;
import javax.ejb.TransactionRequiredLocalException;
import javax.ejb.TransactionRolledbackLocalException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;
import javax.transaction.xa.Xid;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.OutsideTransactionScopeException;
import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.SessionMetaData;
import jrun.transaction.TransactionTypes;

import solberel.tyrex.tm.TyrexTransaction;
import solberel.tyrex.tm.TyrexTransactionManager;
import solberel.util.RB;
import solberel.util.Trace;

public class ContainerManagedTransactionInterceptor extends TransactionInterceptor implements
        ContainerManagedTransactionInterceptorMBean, TransactionTypes {

    private Map transactionTypes = Collections.synchronizedMap(new HashMap());
    private int supportsSessionSync = -1;

    public ContainerManagedTransactionInterceptor(EJBContainer container) {
        super(container);
        setName("ContainerManagedTransactionInterceptor");
    }

    /**
     * Invoke the interceptor
     */
    @Override
    protected Object invokeTransactedMethod(EJBInvocation ejbInvocation, boolean isHomeMethod)
            throws Exception {
        Object result = null;
        Transaction origTX = null;

        // Get the Tx type
        getContainer();
        byte transactionType = getTransactionType(ejbInvocation.getMethod(), isHomeMethod, !ejbInvocation.isLocal());

        if (tm == null) {
            tm = getContainer().getTransactionManager();
        }
        int txstatus = Status.STATUS_NO_TRANSACTION;

        Xid xid = EJBInvocation.getXid();
        if (Trace.clustertrn) {
            Trace.trace("ContainerManagedTransactionInterceptor.invokeTransactedMethod: xid ="
                    + xid + ", method = " + ejbInvocation.getMethod().getName()
                    + ", declaring class = "
                    + ejbInvocation.getMethod().getDeclaringClass().getName());
        }
        // An Xid already carried by the invocation takes precedence over the thread's transaction.
        // It is adopted only while the transaction is ACTIVE or MARKED_ROLLBACK. With any other
        // status txstatus stays NO_TRANSACTION and the thread lookup below is skipped, because xid
        // is still non-null.
        if (xid != null) {
            Transaction transaction = ((TyrexTransactionManager) tm).getTransaction(xid);
            if (transaction != null) {
                if (transaction.getStatus() == Status.STATUS_ACTIVE
                        || transaction.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
                    // make this transaction current, remembering the previous one
                    origTX = ((TyrexTransaction) transaction).makeCurrentTransactionIfNecessary();
                    txstatus = transaction.getStatus();
                    if (Trace.clustertrn) {
                        Trace
                                .trace("ContainerManagedTransactionInterceptor.invokeTransactedMethod: got Active transaction!");
                    }
                }
            } else {
                if (Trace.clustertrn) {
                    Trace
                            .trace("ContainerManagedTransactionInterceptor.invokeTransactedMethod: got Inactive transaction!");
                }
                // no such transaction, clear the Xid
                EJBInvocation.setXid(null);
                xid = null;
            }
        }
        if (xid == null) {
            // see whether there is a transaction associated with this thread
            Transaction transaction = tm.getTransaction();
            // Only ACTIVE or MARKED_ROLLBACK count as a transaction in progress. Anything else,
            // such as committing or rolled back, is treated as no transaction.
            if (transaction != null
                    && (transaction.getStatus() == Status.STATUS_ACTIVE || transaction.getStatus() == Status.STATUS_MARKED_ROLLBACK)) {
                txstatus = transaction.getStatus();
                // The thread's Xid is published so that nested invocations on this thread find the
                // same transaction through getXid.
                xid = ((TyrexTransaction) transaction).getXid();
                // remember the Xid of the thread's transaction
                EJBInvocation.setXid(xid);

            }
        }

        // At this point txstatus is set corresponding to the current transaction
        try {
            switch (transactionType) {

                case NOT_SUPPORTED:
                    result = invokeNotSupported(ejbInvocation, txstatus, isHomeMethod);
                    break;

                case REQUIRED:
                    result = invokeRequired(ejbInvocation, txstatus, isHomeMethod);
                    break;

                // SUPPORTS runs in whatever context the caller has, with or without a transaction.
                // Exceptions are still routed through handleTransactionException so that SUPPORTS
                // can trigger the rolled-back conversion.
                case SUPPORTS:
                    try {
                        if (isHomeMethod) {
                            result = getNext().invokeHomeMethod(ejbInvocation);
                        } else {
                            result = getNext().invokeObjectMethod(ejbInvocation);
                        }
                    } catch (Exception e) {
                        handleTransactionException(e, ejbInvocation, txstatus, transactionType,
                                isHomeMethod);
                    }
                    break;

                case REQUIRES_NEW:
                    result = invokeRequiresNew(ejbInvocation, txstatus, isHomeMethod);
                    break;

                case MANDATORY: // if no TX throw an exception

                    // MANDATORY with no transaction fails before the bean is reached. Local
                    // callers get the local exception type, remote callers the javax.transaction
                    // one.
                    if (txstatus == Status.STATUS_NO_TRANSACTION) {
                        String message = RB.getString(this,
                                "ContainerManagedTransactionInterceptor.transactionMandatory",
                                container.getName(), ejbInvocation.getMethodName());
                        if (ejbInvocation.isLocal()) {
                            throw new TransactionRequiredLocalException(message);
                        }
                        throw new TransactionRequiredException(message);
                    }

                    try {
                        if (isHomeMethod) {
                            result = getNext().invokeHomeMethod(ejbInvocation);
                        } else {
                            result = getNext().invokeObjectMethod(ejbInvocation);
                        }

                    } catch (Exception e) {
                        handleTransactionException(e, ejbInvocation, txstatus, MANDATORY,
                                isHomeMethod);
                    }
                    break;

                case NEVER: // if TX throw an exception

                    // NEVER rejects both ACTIVE and MARKED_ROLLBACK callers. Local callers get
                    // EJBException and remote callers RemoteException. No exception translation
                    // applies to the call itself.
                    if (txstatus != Status.STATUS_NO_TRANSACTION) {
                        String message = RB.getString(this,
                                "ContainerManagedTransactionInterceptor.transactionNotAllowed",
                                container.getName(), ejbInvocation.getMethodName());
                        if (ejbInvocation.isLocal()) {
                            throw new EJBException(message);
                        }
                        throw new RemoteException(message);
                    }

                    if (isHomeMethod) {
                        result = getNext().invokeHomeMethod(ejbInvocation);
                    } else {
                        result = getNext().invokeObjectMethod(ejbInvocation);
                    }
                    break;

            } // end of switch (type)
        } finally {
            // make the previously current transaction current again
            if (origTX != null) {
                ((TyrexTransaction) origTX).makeCurrentTransactionIfNecessary();
            }
        }

        return result;
    } // end of invokeTransactedMethod

    /**
     * Invoke a method in the NOT_SUPPORTED transaction state. If there is an active transaction,
     * suspend the current transaction before invoking the method.
     * 
     * @param ejbInvocation The invocation metadata.
     */
    private Object invokeNotSupported(EJBInvocation ejbInvocation, int txstatus,
            boolean isHomeMethod) throws Exception {
        TyrexTransaction suspendedTX = null;
        Xid suspendedXid = null;
        Object result = null;

        if ((txstatus == Status.STATUS_ACTIVE) || (txstatus == Status.STATUS_MARKED_ROLLBACK)) {
            try {
                // If the method was invoked within a transaction, suspend the transaction now
                suspendedTX = (TyrexTransaction) tm.suspend();
                // The Xid is kept separately because suspend only detaches the transaction from
                // the thread. The Xid static on EJBInvocation has to be cleared and later restored
                // by hand.
                suspendedXid = EJBInvocation.getXid();
                EJBInvocation.setXid(null);
            } catch (Exception e) {
                getLogger()
                        .logError(
                                RB.getString(
                                        ContainerManagedTransactionInterceptor.class,
                                        "ContainerManagedTransactionInterceptor.suspendFailure",
                                        container.getName(), ejbInvocation.getMethodName()));
                handleTransactionException(e, ejbInvocation);
            }
        }

        // Invoke the method
        try {
            // Invoke the next interceptor in the ejbchain
            if (isHomeMethod) {
                result = getNext().invokeHomeMethod(ejbInvocation);
            } else {
                result = getNext().invokeObjectMethod(ejbInvocation);
            }
        }

        catch (Exception e) {
            throw e;
        }

        finally {
            // Resume the transaction if necessary
            if (suspendedTX != null) {
                try {
                    tm.resume(suspendedTX);
                    // The resume mirrors the suspend. Transaction manager, current transaction and
                    // Xid are all restored, so the caller continues in its own transaction after
                    // the non-transactional call.
                    suspendedTX.makeCurrentTransactionIfNecessary();
                    EJBInvocation.setXid(suspendedXid);
                }

                catch (Exception ee) {
                    getLogger()
                            .logError(
                                    RB.getString(
                                            ContainerManagedTransactionInterceptor.class,
                                            "ContainerManagedTransactionInterceptor.resumeFailure",
                                            container.getName(), ejbInvocation.getMethodName()));
                    handleTransactionException(ee, ejbInvocation);
                }
            }
        }

        return result;
    }

    /**
     * Invoke a method in the REQUIRED transaction state. If there is an active transaction, use it
     * for the method invocation. Otherwise, begin a new transaction.
     * 
     * @param ejbInvocation The invocation metadata.
     */
    private Object invokeRequired(EJBInvocation ejbInvocation, int txstatus, boolean isHomeMethod)
            throws Exception {
        boolean beganTM = false;
        Object result = null;

        // An existing transaction, even one marked rollback-only, is joined rather than replaced.
        // Only the no-transaction case begins, and then commits, a transaction here.
        if (txstatus == Status.STATUS_NO_TRANSACTION) {
            // There is no transaction in effect
            // Begin a new transaction by entering the transacted realm.
            tm.begin();

            // get the newly begun transaction
            TyrexTransaction tyrexTX = (TyrexTransaction) tm.getTransaction();

            // and set our Xid to it for later
            EJBInvocation.setXid(tyrexTX.getXid());

            beganTM = true;

            // Register for session synchronization if appropriate
            // (Don't bother for home methods)
            if (!isHomeMethod) {
                // The instance is registered right after begin so that afterBegin and the later
                // completion callbacks bracket exactly this container-started transaction.
                handleSessionSynchronization(ejbInvocation);
            }

        }

        try {
            // Invoke the next interceptor in the ejbchain
            if (isHomeMethod) {
                result = getNext().invokeHomeMethod(ejbInvocation);
            } else {
                result = getNext().invokeObjectMethod(ejbInvocation);
            }
        }

        catch (Exception e) {
            handleTransactionException(e, ejbInvocation, txstatus, REQUIRED, isHomeMethod);
        }

        finally {
            if (beganTM) {
                try {
                    // The Xid is cleared on the thread and on the bean instance before commit, so
                    // neither keeps pointing at a transaction that is ending.
                    EJBInvocation.setXid(null);
                    if (ejbInvocation.getInstance() != null) {
                        ejbInvocation.getInstance().setXid(null);
                    }
                    // If the method marked the transaction rollback-only, commit throws
                    // RollbackException. That is an expected outcome and is logged at info level
                    // only.
                    tm.commit();
                } catch (RollbackException rex) {
                    if (getLogger().isInfoEnabled())
                        getLogger()
                                .logInfo(
                                        RB.getString(
                                                ContainerManagedTransactionInterceptor.class,
                                                "ContainerManagedTransactionInterceptor.rollback",
                                                container.getName(), ejbInvocation.getMethodName()));
                } catch (Exception e) {
                    // A heuristic or system failure of the commit fails the call.
                    String message = RB.getString(this, "ContainerManagedTransactionInterceptor.commitFailure",
                            container.getName(), ejbInvocation.getMethodName());
                    if (ejbInvocation.isLocal()) {
                        throw new EJBException(message, e);
                    }
                    throw new RemoteException(message, e);
                }
            }
        }

        return result;
    }

    /**
     * Invoke a method in the REQUIRES_NEW transaction state. Suspend the current transaction if
     * necessary. Begin a new transaction and invoke the method.
     * 
     * @param ejbInvocation The invocation metadata.
     */
    private Object invokeRequiresNew(EJBInvocation ejbInvocation, int txstatus, boolean isHomeMethod)
            throws Exception {
        boolean beganTM = false;
        TyrexTransaction suspendedTX = null;
        Xid suspendedXid = null;
        Object result = null;
        Xid xid = null;

        if (txstatus == Status.STATUS_ACTIVE || txstatus == Status.STATUS_MARKED_ROLLBACK) {
            try {
                // If the method was invoked within a transaction, suspend the transaction now by
                // entering the nontransacted realm.
                // but first note down the xid, it is needed for resuming the transaction
                suspendedXid = EJBInvocation.getXid();
                suspendedTX = (TyrexTransaction) tm.suspend();
                EJBInvocation.setXid(null);

            } catch (Exception e) {
                getLogger()
                        .logError(
                                RB.getString(
                                        ContainerManagedTransactionInterceptor.class,
                                        "ContainerManagedTransactionInterceptor.requiresNewSuspendFailure",
                                        container.getName(), ejbInvocation.getMethodName()));
                handleTransactionException(e, ejbInvocation);
            }
        }

        try {
            // Begin a new transaction by entering the transacted realm.
            tm.begin();

            // get the newly begun transaction and set our Xid to it
            TyrexTransaction tyrexTX = (TyrexTransaction) tm.getTransaction();
            xid = tyrexTX.getXid();
            EJBInvocation.setXid(xid);

            beganTM = true;

            // Invoke the next interceptor in the ejbchain
            // (Don't do anything special (register for session synch, etc.) for home methods)
            if (isHomeMethod) {
                result = getNext().invokeHomeMethod(ejbInvocation);
            } else {
                // Register for session synchronization if appropriate
                handleSessionSynchronization(ejbInvocation);
                result = getNext().invokeObjectMethod(ejbInvocation);
            }
        }

        catch (Exception e) {
            handleTransactionException(e, ejbInvocation);
        }

        finally {
            try {
                // end the transaction if one has already been started
                if (beganTM) {
                    // Commit runs only if begin succeeded. The suspended caller transaction is
                    // resumed in the nested finally whether commit succeeds, rolls back or fails.
                    tm.commit();
                }
            }

            catch (RollbackException rex) {
                if (getLogger().isInfoEnabled())
                    getLogger()
                            .logInfo(
                                    RB.getString(
                                            ContainerManagedTransactionInterceptor.class,
                                            "ContainerManagedTransactionInterceptor.rollback",
                                            container.getName(), ejbInvocation.getMethodName()));
            } catch (Exception ce) {
                // A heuristic or system failure of the commit fails the call, after the caller's
                // transaction is resumed below.
                String message = RB.getString(this, "ContainerManagedTransactionInterceptor.commitFailure",
                        container.getName(), ejbInvocation.getMethodName());
                if (ejbInvocation.isLocal()) {
                    throw new EJBException(message, ce);
                }
                throw new RemoteException(message, ce);
            } finally {
                // resume the transaction suspended at the beginning

                if (suspendedTX != null) {
                    try {
                        // Resuming the transaction manager alone is not enough:
                        // makeCurrentTransactionIfNecessary and the Xid also have to be restored
                        // so the caller's context matches what it was before the call.
                        tm.resume(suspendedTX);
                        suspendedTX.makeCurrentTransactionIfNecessary();
                        EJBInvocation.setXid(suspendedXid);
                    }

                    catch (Exception ee) {
                        getLogger()
                                .logError(
                                        RB.getString(
                                                ContainerManagedTransactionInterceptor.class,
                                                "ContainerManagedTransactionInterceptor.resumeFailure",
                                                container.getName(), ejbInvocation.getMethodName()));
                        handleTransactionException(ee, ejbInvocation);
                    }
                }
            }
        }

        return result;
    }

    public void handleTransactionException(Exception e, EJBInvocation invocation, int txstatus,
            int transactionType, boolean isHomeMethod) throws Exception {
        /*
         * Should we rollback the tx?
         */
        boolean gotAppException = false;

        /* Is it an application (or checked) exception? */
        try {
            // OutsideTransactionScopeException counts as an application exception, so the
            // transaction is not marked rollback-only and the exception is rethrown as it is.
            if (e instanceof OutsideTransactionScopeException) {
                gotAppException = true;
            } else if (e instanceof RuntimeException || e instanceof RemoteException
                    || e instanceof SystemException || e instanceof EJBException) {
                /* Container Exception, setRBO and rethrow */
                // (1) javax rmi remote exception
                // (2) system exception
                // (3) runtime exception
                try {
                    // Marking rollback-only is what makes the later commit in invokeRequired or
                    // invokeRequiresNew fail with RollbackException instead of committing partial
                    // work. A failure here is only logged, so the original exception still
                    // propagates.
                    tm.setRollbackOnly();
                } catch (Exception nestedException) {
                    getLogger().logError(nestedException);
                }
            } else {
                /* Application exception */
                // checked exception.
                gotAppException = true;
            }

        }

        finally {
            // Only a system-level exception raised inside the caller's own transaction becomes a
            // rolled-back exception, and only for types REQUIRED, SUPPORTS and MANDATORY and non-home methods. txstatus
            // is the status before this interceptor ran. So when invokeRequired began the
            // transaction itself, txstatus is NO_TRANSACTION and the original exception is
            // rethrown, after the transaction has been marked rollback-only.
            if (txstatus != Status.STATUS_NO_TRANSACTION && (!isHomeMethod) && (!gotAppException)
                    && (transactionType == REQUIRED || transactionType == SUPPORTS || transactionType == MANDATORY)) {
                /*
                 * throws TransactionRolledbackException (Remote invocations) or
                 * TransactionRolledbackLocalException (Local invocations )
                 */

                if (e instanceof EJBException) {
                    // The wrapped cause is logged on its own because the thrown rolled-back
                    // exception carries only the message, not the original exception.
                    getLogger().logError(((EJBException) e).getCausedByException());
                }
                getLogger().logError(e);

                // in any case, throw either TRRException or TRRLException
                String message = RB.getString(
                        ContainerManagedTransactionInterceptor.class,
                        "ContainerManagedTransactionInterceptor.rollback", container.getName(),
                        invocation.getMethodName());

                if (invocation.isLocal()) {
                    throw new TransactionRolledbackLocalException(message);
                }
                throw new TransactionRolledbackException(message);
            }
        }
        // rethrow
        throw e;
    }

    /*
     * Registers the instance as a SessionSynchronization with the tm
     */
    private void handleSessionSynchronization(EJBInvocation ejbInvocation) {
        // Register for session synchronization if appropriate
        if (supportsSessionSync == 1) {
            try {
                // The instance is registered with the current transaction's synchronization list,
                // then told the transaction has begun. A failure is logged and the call goes on
                // without synchronization.
                tm.getTransaction().registerSynchronization(
                        ejbInvocation.getInstance());
                ejbInvocation.getInstance().afterBegin();
            } catch (Exception e) {
                getLogger()
                        .logError(
                                RB.getString(
                                        ContainerManagedTransactionInterceptor.class,
                                        "ContainerManagedTransactionInterceptor.syncFailure",
                                        container.getName()));
            }
        }
    }

    /**
     * Gets a transaction type for the given method.
     */
    private byte getTransactionType(Method method, boolean isHomeMethod, boolean isRemote) {
        // Types are cached per Method, so metadata is looked up once per method.
        Byte transactionType = (Byte) transactionTypes.get(method);

        if (transactionType == null) {
            EJBMetaData ejbMetaData = container.getEJBMetaData();
            byte methodTransactionType = ejbMetaData.getMethodTransactionType(method.getName(),
                    method.getParameterTypes(), isRemote);

            // UNSPECIFIED defaults to REQUIRED
            if (methodTransactionType == UNSPECIFIED) {
                transactionType = new Byte(REQUIRED);
            } else {
                transactionType = new Byte(methodTransactionType);
            }

            transactionTypes.put(method, transactionType);
        }

        return transactionType.byteValue();
    }

    /**
     * Starts the interceptor and records whether the bean supports session synchronization.
     */
    @Override
    public void start() throws Exception {
        super.start();

        // Remember whether or not this is a session synch bean
        if (supportsSessionSync < 0) {
            supportsSessionSync = 0;
            EJBMetaData metaData = container.getEJBMetaData();
            if (metaData.isSession()) {
                SessionMetaData sessionMeta = (SessionMetaData) metaData;
                if (!sessionMeta.isStateless()) {
                    if (SessionSynchronization.class.isAssignableFrom(container
                            .getBeanClass())) {
                        supportsSessionSync = 1;
                    }
                }
            }
        }
    }

}
