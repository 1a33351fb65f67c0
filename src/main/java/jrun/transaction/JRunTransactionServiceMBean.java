package jrun.transaction;

import javax.transaction.TransactionManager;

import solberel.kernel.ServiceMBean;

/**
 * The server's transaction service: a transaction manager for each transaction domain.
 */
public interface JRunTransactionServiceMBean extends ServiceMBean {

  /** The transaction manager of the default domain. */
  public TransactionManager getTransactionManager() throws Exception;

  /**
   * Each domain has its own manager; the no-argument form gives the default domain's manager.
   */
  public TransactionManager getTransactionManager(String domain) throws Exception;
}
