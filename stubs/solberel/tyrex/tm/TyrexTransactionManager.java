// Stand-in for the repackaged Tyrex transaction manager the code imports: it hands every call on to
// Tyrex's own manager (tyrex:tyrex:1.0.1) and wraps the transactions it gives out.
package solberel.tyrex.tm;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.Xid;

/**
 * The server's transaction manager: Tyrex's manager of one transaction domain, whose transactions
 * are handed out as {@link TyrexTransaction}.
 */
public class TyrexTransactionManager implements TransactionManager {

  private final tyrex.tm.TyrexTransactionManager tm;

  public TyrexTransactionManager(TransactionManager tm) {
    this.tm = (tyrex.tm.TyrexTransactionManager) tm;
  }

  public void begin() throws NotSupportedException, SystemException {
    tm.begin();
  }

  public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
      SecurityException, IllegalStateException, SystemException {
    tm.commit();
  }

  public void rollback() throws IllegalStateException, SecurityException, SystemException {
    tm.rollback();
  }

  public int getStatus() throws SystemException {
    return tm.getStatus();
  }

  public void setRollbackOnly() throws IllegalStateException, SystemException {
    tm.setRollbackOnly();
  }

  public void setTransactionTimeout(int seconds) throws SystemException {
    tm.setTransactionTimeout(seconds);
  }

  public Transaction getTransaction() throws SystemException {
    return wrap(tm.getTransaction());
  }

  /** The transaction of that Xid, or null if there is none. */
  public Transaction getTransaction(Xid xid) {
    return wrap(tm.getTransaction(xid));
  }

  public Transaction suspend() throws SystemException {
    return wrap(tm.suspend());
  }

  /** Tyrex resumes only its own transactions, so a wrapped one is unwrapped first. */
  public void resume(Transaction tx) throws InvalidTransactionException, IllegalStateException, SystemException {
    tm.resume(tx instanceof TyrexTransaction ? ((TyrexTransaction) tx).tx : tx);
  }

  private Transaction wrap(Transaction tx) {
    return tx == null ? null : new TyrexTransaction(this, (tyrex.tm.TyrexTransaction) tx);
  }
}
