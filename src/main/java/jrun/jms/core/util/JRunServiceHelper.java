package jrun.jms.core.util;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import solberel.util.RB;
import solberel.util.Trace;

public class JRunServiceHelper {

  public static final String TRANSACTION_MANAGER = "JRunTransactionService";

  /**
   * Get a reference to a transaction manager from JNDI.
   * If the given transaction domain name is null, java:/TransactionManager
   * is looked up; otherwise the transaction manager of the given
   * transaction domain is looked up.
   *
   * @return TransactionManager
   * @throws Exception if the lookup fails
   */
  public static final TransactionManager getTransactionManager(String txDomainName) throws Exception {
    TransactionManager result = null;
    try {
      // A null domain looks up java:/TransactionManager. Domain "PrivateJmsDomain" looks up
      // java:/PrivateJmsDomain/TransactionManager.
      if (txDomainName == null) {
        result = (TransactionManager) (new InitialContext())
          .lookup("java:/TransactionManager");
      } else {
        result = (TransactionManager) (new InitialContext())
          .lookup("java:/" + txDomainName + "/TransactionManager");
      }
      return result;
    } catch (NamingException ne) {
      // A NamingException is rethrown as a plain Exception with a bundle message.
      throw new Exception(RB.getString(
        JRunServiceHelper.class, "JRunServiceHelper.NoTransactionManager", ne));
    }
  }


  // We do two things here
  // 1)  Try to get UserTransaction
  // 2)  a null check and a check for no transaction status.
  public static Transaction getUserTransaction() {

    // Never throws. Returns null if the lookup fails, finds nothing, the bound object cannot be
    // cast, or there is no transaction.
    Transaction txResult = null;
    if (Trace.jmscore) Trace.trace("Entering JRunServiceHelper.getUserTransaction()");

    try {
      InitialContext ctx = new InitialContext();
      UserTransaction ut = (UserTransaction) ctx.lookup("java:comp/UserTransaction");
      if (ut != null) {
        txResult = (Transaction) ut;
      }
    } catch (Exception e) {
      txResult = null;
    }

    try {
      if (txResult != null) {
        if (txResult.getStatus() == Status.STATUS_NO_TRANSACTION) {
           txResult = null;
        }
      }
    } catch (Exception e) {
      txResult = null;
    }


    if (Trace.jmscore) Trace.trace("Leaving JRunServiceHelper.getTransaction()");    
    return txResult;
  }


  // Sometimes we need to return null if a transaction is not active or there is not a transaction manager.
  public static Transaction getTransaction() {
    // Same contract as getUserTransaction, but uses the current transaction of the default
    // transaction manager.
    Transaction txResult = null;
    if (Trace.jmscore) Trace.trace("Entering JRunServiceHelper.getTransaction()");
    
    TransactionManager tm = null;
    try {
      tm = getTransactionManager(null);
      if (tm != null) {
        txResult = tm.getTransaction();
      }
    } catch (Exception e) {
      txResult = null;
    }

    try {
      if (txResult != null) {
        if (txResult.getStatus() == Status.STATUS_NO_TRANSACTION) {
           txResult = null;
        }
      }
    } catch (Exception e) {
      txResult = null;
    }

    if (Trace.jmscore) Trace.trace("Leaving JRunServiceHelper.getTransaction()");    
    return txResult;
  }

}
