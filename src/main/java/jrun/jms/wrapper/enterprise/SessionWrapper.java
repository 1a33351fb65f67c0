/*
 * Declares the session wrapper contract: one object serving as a queue, topic and plain session
 * with StateObject status codes, giving access to the delegate session, its XA form and
 * XAResource, and hooks around message processing. AbstractConnectionWrapper registers these
 * sessions and closes them through close, and processor wrappers call TransactioninProgress to
 * decide whether to close their delegate.
 */
package jrun.jms.wrapper.enterprise;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TopicSession;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public interface SessionWrapper extends StateObject, QueueSession, TopicSession, Session
{
  /**
   * @return the inner session handle.
   */
  public Session getDelegate();
  public XASession getXADelegate();
  /**
  * @throws JMSException on Internal error during close.
  */
  public void close() throws JMSException;
  /**
   * @return true if transaction is in progress
   *
   */
  public boolean TransactioninProgress();
  public void setDelegate(Session delegate) throws JMSException;
  public void setConnectionWrapper(ConnectionWrapper connectionWrapper);

  public XAResource getXAResource();
  public void SetInitialTransactionAttributes(boolean transacted, int acknowledgeMode) throws JMSException;
  public boolean sameTransaction(Xid xid) throws JMSException;

  public boolean preMessageProcess() throws JMSException;

  public boolean postMessageProcess(boolean success) throws JMSException;

}
