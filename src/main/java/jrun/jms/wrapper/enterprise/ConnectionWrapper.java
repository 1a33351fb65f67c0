package jrun.jms.wrapper.enterprise;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.XAConnection;

/**
 * A connection handed to a J2EE component: it keeps the sessions it created, and stays open
 * while a transaction it takes part in is in progress.
 */
public interface ConnectionWrapper extends StateObject {

  /**
   * The factory sets the invoker type once, when it creates the connection.
   */
  public void setInvokerType(int type);
  public int getInvokerType();
  public void addSession(SessionWrapper sw);
  public void removeSession(SessionWrapper sw);
  public void cleanUpSessions() throws JMSException;
  /**
   * Status values are the StateObject constants; JRunXAConnectionImpl closes the provider
   * connection only from STATUS_MARKED_CLOSED.
   */
  public int getConnectionStatus();
  public void setConnectionStatus(int status);
  public boolean getUsePTPDomain();
  public void setUsePTPDomain(boolean useFlag);
  public void setDelegate(Connection connection);
  public Connection getDelegate();
  public XAConnection getXADelegate();
  public boolean transactionInProgress();
  public boolean hasSessionInTransaction();
  public boolean isTransacted();
}
