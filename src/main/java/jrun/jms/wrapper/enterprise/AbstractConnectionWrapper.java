package jrun.jms.wrapper.enterprise;

import java.util.ArrayList;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.XAConnection;

import jrun.jms.core.util.JRunServiceHelper;

import solberel.util.RB;

/**
 * Generic connection wrapper to conform to
 * the behavioral constraints mandated by the
 * JEE specificaiton
 * <br>
 * Delegates calls to all connection methods default services from the
 * connection object being wrapped.
 * 
 */

public abstract class AbstractConnectionWrapper implements ConnectionWrapper, TopicConnection, QueueConnection
{
    /**
     * Starts as STATUS_UNDEFINED (-1) until a status from StateObject is set.
     */
    int m_connectionStatus = STATUS_UNDEFINED;
    boolean m_usePTPDomain = false;
    Connection m_Delegate;
    /**
     * Created only in setDelegate, so the session methods need setDelegate to run first or they
     * fail on a null lock.
     */
    ArrayList m_sessionHash;
    int m_invokerType;
    /**
     * Monitor for close; it is the same object for the whole life of the wrapper, so every close
     * shares one lock.
     */
    Integer m_lock = new Integer(-1); 
  //=========Methods for tracking sessions in open state================//
  public void setInvokerType(int type)
  {
    m_invokerType = type;
  }

  public int getInvokerType()
  {
    return m_invokerType;
  }

  /**
   * Sessions registered here are closed by cleanUpSessions when the connection closes.
   */
  public void addSession(SessionWrapper sw)
  {
    synchronized (m_sessionHash) {
      m_sessionHash.add(sw);
    }
  }

  public void removeSession(SessionWrapper sw)
  {
    synchronized (m_sessionHash) {
      m_sessionHash.remove(sw);
    }
  }

  public void close() throws JMSException
  {
    // While a transaction is in progress the delegate stays open and the
    // connection is only marked as closed.
    synchronized (m_lock) {
      // A second close after STATUS_CLOSED does nothing, but a connection only MARKED_CLOSED goes
      // through the check again.
      if (getConnectionStatus() != StateObject.STATUS_CLOSED) {
        if (!transactionInProgress()) {
          setConnectionStatus(StateObject.STATUS_CLOSED);
          getDelegate().close();
        } else
          setConnectionStatus(StateObject.STATUS_MARKED_CLOSED);

        // Sessions are closed in both cases, including when the delegate stays open for a
        // transaction.
        cleanUpSessions();
      }
    }
  }

  public void cleanUpSessions() throws JMSException
  {
    // Since synchronized on a null reference throws, the null check inside cannot protect against
    // a null list.
    synchronized (m_sessionHash) {
      if (m_sessionHash != null) {
        int _size = m_sessionHash.size();
        // Works on a copy, because closing a session can call removeSession and change the list
        // during the loop.
        SessionWrapper[] copyOfSessionHash = (SessionWrapper[]) m_sessionHash.toArray(new SessionWrapper[_size]);
        for (int i = 0; i < _size; i++) {
          SessionWrapper _sw = copyOfSessionHash[i];
          if (_sw != null)
            _sw.close();
        }
      }
    }
  }
  //=========Methods for tracking sessions in open state================//

    // Methods for maintaining state.

    /**
     * Returns the connection status
     */
    public int  getConnectionStatus(){
      return m_connectionStatus;
    }

    /**
     * Sets the connection status
     */
    public void setConnectionStatus(int status){
      m_connectionStatus = status;
    }


    /**
     * Returns the usePTPDomain flag
     */
    public boolean getUsePTPDomain(){
      return m_usePTPDomain;
    }

    /**
     * Sets the usePTPDomain flag
     */
    public void setUsePTPDomain(boolean useFlag){
      m_usePTPDomain = useFlag;
    }


    // Methods to maintain distinction between domain specific access methods

    /**
     * Sets the delegate connection object
     *
     */
    public void setDelegate(Connection connection){
      m_Delegate = connection;
      // A QueueConnection delegate switches the wrapper to the point-to-point domain; the flag is
      // never reset to false here.
      if (connection instanceof QueueConnection)
	 m_usePTPDomain = true;;
      // Any sessions tracked for a previous delegate are dropped without being closed.
      m_sessionHash = new ArrayList();
    }

    /**
     * Gets the delegate connection object
     *
     */
    public Connection getDelegate(){
      return m_Delegate;
    }

    /**
     * Gets the XAConnection object, if the underlying
     * connection object is an XA connection
     *
     */
    public XAConnection getXADelegate(){
      return (m_Delegate instanceof XAConnection)?(XAConnection)m_Delegate:null;
    }


    // Methods for Connection etc. interface   

    /**
     * Returns true if the connection is restricted inside the container
     * @return always return false, has to be overridden for restricted behavior 
     */
    boolean isRestricted()
    {
	return false;
    }

    /**
     * Gets the clientID associated with the underlying connection
     * @return client id associated with the connection
     */
    public String getClientID()  throws JMSException{
		return getDelegate().getClientID();
    }

   /**
     * Specifies the clientID associated with the underlying connection
     * @param clientID client id associated with the connection
     */
    public void setClientID(String clientID) throws JMSException {
	if (!isRestricted()) {
	    getDelegate().setClientID(clientID);
	    return;
	} else {
	    throw new javax.jms.IllegalStateException
		(RB.getString(this, "jms.invalid.operation", "setClientID"));
	}
    }

    /**
     * Gets the metadata associated with the underlying connection
     * @return metadata information
     */
    public ConnectionMetaData getMetaData() throws JMSException {
	return getDelegate().getMetaData();
    }

    /**
     * Gets the exception listener associated with the underlying connection
     * @return exception listener
     */
    public ExceptionListener getExceptionListener() throws JMSException {
	if (!isRestricted()) {
	    return getDelegate().getExceptionListener();
	} else {
	    throw new javax.jms.IllegalStateException
		(RB.getString(this, "jms.invalid.operation", "getExceptionListener"));
	}
    }

   /**
     * Specifies the exception listener associated with the underlying connection
     * @param listener exception listener
     */
    public void setExceptionListener(ExceptionListener listener) throws JMSException {
	if (!isRestricted()) {
	    getDelegate().setExceptionListener(listener);
	} else {
	    throw new javax.jms.IllegalStateException
		(RB.getString(this, "jms.invalid.operation", "setExceptionListener"));
	}
    }

    /**
     * Start the underlying connection
     * @exception JMSException exception during starting
     */
    public void start() throws JMSException 
    {
	getDelegate().start();
    }


    /**
     * Stop the underlying connection
     * @exception JMSException exception during stopping
     */
    public void stop() throws JMSException {
	if (!isRestricted()) {
	    getDelegate().stop();
	} else {
	    throw new javax.jms.IllegalStateException
		(RB.getString(this, "jms.invalid.operation", "stop"));
	}
    }


    /**
     * Creates a connection consumer for this connection wrapper
     *
     * @param queue queue associated with the connection
     * @param messageSelector selector string for the connection
     * @param sessionPool session pool associated with the connection
     * @param maxMessages maximum number of messages allowed to be concurrently processed
     * @return connection consumer instance
     */
    public ConnectionConsumer createConnectionConsumer(Queue queue,
                                                 String messageSelector,
                                                 ServerSessionPool sessionPool,
                                                 int maxMessages)
	throws JMSException {
	if (!isRestricted()) {
	    // The cast throws ClassCastException when the delegate is not a QueueConnection.
	    return ((QueueConnection)getDelegate()).createConnectionConsumer(queue,
                                                messageSelector,
                                                sessionPool,
                                                maxMessages);
	} else {
	    throw new javax.jms.IllegalStateException
		(RB.getString(this, "jms.invalid.operation", "createConnectionConsumer"));
	}
    }


    /**
     * Creates a connection consumer for this connection wrapper
     *
     * @param topic topic associated with the connection
     * @param messageSelector selector string for the connection
     * @param sessionPool session pool associated with the connection
     * @param maxMessages maximum number of messages allowed to be concurrently processed
     * @return connection consumer instance
     */
    public ConnectionConsumer createConnectionConsumer(Topic topic,
                                                 String messageSelector,
                                                 ServerSessionPool sessionPool,
                                                 int maxMessages)
	throws JMSException {
	if (!isRestricted()) {
	    // The cast throws ClassCastException when the delegate is not a TopicConnection.
	    return ((TopicConnection)getDelegate()).createConnectionConsumer(topic,
                                                messageSelector,
                                                sessionPool,
                                                maxMessages);
	} else {
	    throw new javax.jms.IllegalStateException
		(RB.getString(this, "jms.invalid.operation", "createConnectionConsumer"));
	}
    }


    /**
     * Creates a durable connection consumer for this connection wrapper
     *
     * @param topic topic associated with the connection
     * @param subscriptionName name of the durable subscription
     * @param messageSelector selector string for the connection
     * @param sessionPool session pool associated with the connection
     * @param maxMessages maximum number of messages allowed to be concurrently processed
     * @return connection consumer instance
     */
   public ConnectionConsumer  createDurableConnectionConsumer(Topic topic,
                                         String subscriptionName,
                                         String messageSelector,
                                         ServerSessionPool sessionPool,
                                         int maxMessages)
	throws JMSException {
	if (!isRestricted()) {
	    return ((TopicConnection)getDelegate()).createDurableConnectionConsumer(topic,
                                        subscriptionName,
                                        messageSelector,
                                        sessionPool,
                                        maxMessages);
	} else {
	    throw new javax.jms.IllegalStateException
		(RB.getString(this, "jms.invalid.operation", "createDurableConnectionConsumer"));
	}
    }// end Methods for Connection etc. interface 

    /**
     * Returns true if a transaction is currently open
     * @return true if a transaction is open
     */
    public boolean transactionInProgress() {
      boolean _inProgress = false;
      // A current transaction only counts for invoker types from J2EE_CLIENT (4) up; standalone
      // and MDB container clients (1 to 3) are left out.
      if (JRunServiceHelper.getTransaction() != null && getInvokerType() >= WrapperFactory.J2EE_CLIENT) {
        _inProgress = true;
      }
      if (hasSessionInTransaction())
        _inProgress = true;
      return _inProgress;
    }

    /**
     * Checks if any session in this connection is marked in a transacted state
     * @return always false
     */
    public boolean hasSessionInTransaction() {
      return false;
    }

     /**
      * Check if the underlying connection is transacted
      *
      * @return true if the connection is transacted
      */
     public abstract boolean isTransacted();
     
     public abstract TopicSession createTopicSession(boolean transacted,
            int acknowledgeMode)
        throws JMSException;
	public abstract QueueSession createQueueSession(boolean transacted,
             int acknowledgeMode)
        throws JMSException;
} //end AbstractConnectionWrapper
