// Stand-in for the repackaged Tyrex transaction the code imports: a Tyrex (tyrex:tyrex:1.0.1)
// transaction, plus makeCurrentTransactionIfNecessary().
package solberel.tyrex.tm;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/** A transaction of a {@link TyrexTransactionManager}; equal to every other wrapper of the same transaction. */
public class TyrexTransaction implements Transaction {

  final tyrex.tm.TyrexTransaction tx;
  private final TyrexTransactionManager tm;

  TyrexTransaction(TyrexTransactionManager tm, tyrex.tm.TyrexTransaction tx) {
    this.tm = tm;
    this.tx = tx;
  }

  public Xid getXid() {
    return tx.getXid();
  }

  /**
   * Makes this transaction the thread's current one, suspending the one that was. Returns that
   * one, so that the caller can make it current again, or null when this one was current already
   * or the thread had none.
   */
  public Transaction makeCurrentTransactionIfNecessary() throws SystemException, InvalidTransactionException {
    if (equals(tm.getTransaction()))
      return null;
    Transaction previous = tm.suspend();
    tm.resume(this);
    return previous;
  }

  public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
      SecurityException, IllegalStateException, SystemException {
    tx.commit();
  }

  public void rollback() throws IllegalStateException, SystemException {
    tx.rollback();
  }

  public void setRollbackOnly() throws IllegalStateException, SystemException {
    tx.setRollbackOnly();
  }

  public int getStatus() throws SystemException {
    return tx.getStatus();
  }

  public boolean enlistResource(XAResource xares) throws RollbackException, IllegalStateException, SystemException {
    return tx.enlistResource(xares);
  }

  public boolean delistResource(XAResource xares, int flag) throws IllegalStateException, SystemException {
    return tx.delistResource(xares, flag);
  }

  public void registerSynchronization(Synchronization sync) throws RollbackException, IllegalStateException,
      SystemException {
    tx.registerSynchronization(sync);
  }

  public boolean equals(Object o) {
    return o instanceof TyrexTransaction && tx.equals(((TyrexTransaction) o).tx);
  }

  public int hashCode() {
    return tx.hashCode();
  }

  public String toString() {
    return tx.toString();
  }
}
