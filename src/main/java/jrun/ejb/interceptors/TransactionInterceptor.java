package jrun.ejb.interceptors;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.Xid;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.Instance;
import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.SessionMetaData;

import solberel.tyrex.tm.TyrexTransaction;
import solberel.tyrex.tm.TyrexTransactionManager;
import solberel.util.RB;

/**
 * The transaction interceptor of beans that manage their own transactions: the caller's
 * transaction is suspended for the call. A stateful bean's transaction left open at the end of a
 * call stays with the instance and is resumed by its next call; any other bean's is rolled back
 * and the call fails (EJB 2.0, 17.6.1).
 */
public class TransactionInterceptor extends AbstractInterceptor implements TransactionInterceptorMBean
{
  protected TransactionManager tm;

  public TransactionInterceptor(EJBContainer container)
  {
    super(container);
    setName("TransactionInterceptor");
  }

  public void start() throws Exception
  {
    super.start();
    // Taken at start; invokeTransactedMethod also fetches it if called before start.
    tm = container.getTransactionManager();
  }

  public Object invokeHomeMethod(EJBInvocation invocation) throws Exception
  {
    return invokeTransactedMethod(invocation, true);
  }

  public Object invokeObjectMethod(EJBInvocation invocation) throws Exception
  {
    return invokeTransactedMethod(invocation, false);
  }

  protected Object invokeTransactedMethod(EJBInvocation invocation, boolean isHomeMethod) throws Exception
  {
    if (tm == null)
      tm = container.getTransactionManager();
    Instance instance = isHomeMethod ? null : invocation.getInstance();
    EJBMetaData meta = container.getEJBMetaData();
    boolean stateful = meta.isSession() && ((SessionMetaData) meta).isStateful();

    // The caller's transaction and thread Xid are set aside for the call and restored in the outer
    // finally, whatever happens.
    Transaction callerTx = tm.suspend();
    Xid callerXid = EJBInvocation.getXid();
    EJBInvocation.setXid(null);
    Object result = null;
    boolean leftOpen = false;
    try {
      if (instance != null && instance.getXid() != null)
      {
        // Needs the transaction manager to be a TyrexTransactionManager.
        Transaction own = ((TyrexTransactionManager) tm).getTransaction(instance.getXid());
        // When the manager no longer knows the instance's Xid, the call runs without a
        // transaction.
        if (own != null)
        {
          tm.resume(own);
          EJBInvocation.setXid(instance.getXid());
        }
      }
      try {
        result = isHomeMethod ? getNext().invokeHomeMethod(invocation) : getNext().invokeObjectMethod(invocation);
      } catch (Exception e) {
        // Always rethrows, so when the call fails the rollback below still runs but the call's own
        // exception propagates and the left-open error is not raised.
        handleTransactionException(e, invocation);
      } finally {
        Transaction open = tm.getTransaction();
        // Only a stateful bean's object method call keeps an open transaction; home methods never
        // do.
        if (open != null && stateful && instance != null)
        {
          instance.setXid(((TyrexTransaction) open).getXid());
          tm.suspend();
        }
        else
        {
          if (instance != null)
            instance.setXid(null);
          if (open != null)
          {
            leftOpen = true;
            // Rolled back before the caller's transaction is resumed in the outer finally.
            tm.rollback();
          }
        }
      }
    } finally {
      EJBInvocation.setXid(callerXid);
      if (callerTx != null)
        tm.resume(callerTx);
    }
    // Reported only after the caller's transaction has been resumed.
    if (leftOpen)
    {
      String message = RB.getString(this, "TransactionInterceptor.TransactionLeftOpen",
          container.getName(), invocation.getMethodName());
      getLogger().logError(message);
      if (invocation.isLocal())
        throw new EJBException(message);
      throw new RemoteException(message);
    }
    return result;
  }

  /**
   * A system exception (runtime, remote or EJB exception) marks the thread's transaction, if
   * any, for rollback; every exception is thrown on.
   */
  public void handleTransactionException(Exception e, EJBInvocation invocation) throws Exception
  {
    // EJBException is a RuntimeException and is covered here.
    if (e instanceof RuntimeException || e instanceof RemoteException)
    {
      try {
        if (tm.getTransaction() != null)
          tm.setRollbackOnly();
      } catch (Exception nested) {
        // A failure to mark the transaction is only logged, so the original exception is the one
        // thrown.
        getLogger().logError(nested);
      }
    }
    throw e;
  }
}
