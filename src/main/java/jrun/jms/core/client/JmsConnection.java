package jrun.jms.core.client;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionMetaData;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import solberel.logger.Logger;
import solberel.logger.LoggerService;
import solberel.util.RB;

/**
 * Base for queue and topic connections. A connection starts stopped, start() and stop() toggle
 * every registered session, and close() and destroy() are one-way: once _closed is set, the public
 * accessors throw IllegalStateException.
 */
public abstract class JmsConnection implements Connection {
    /**
     * Constructor with clientId.
     * The request is proxied to the JMS server.
     */
    JmsConnection(JmsConnectionFactory factory, String id) throws JMSException {
        // Runs before the server call, so a null factory or a null or empty id fails without
        // contacting the server, and _clientId is set before it is passed on.
        init(factory, id);
        // create JmsServerConnectionComponent
        _stub = factory.getProxy().createConnection(_clientId);
        // Fetched once and cached; getConnectionId() does not check _closed, so it still returns
        // this value after close or destroy.
        _connectionId = _stub.getConnectionId();
    }


    /**
     * Constructor with clientId, user, and password.
     * The request is proxied to the JMS server.
     */
    JmsConnection(JmsConnectionFactory factory, String id, String user, String pw) throws JMSException {
        init(factory, id);
        // create JmsServerConnectionComponent
        _stub = factory.getProxy().createConnection(_clientId, user, pw);
        _connectionId = _stub.getConnectionId();
    }

    // common connection creation initializations.
    private void init(JmsConnectionFactory factory, String id) throws JMSException {
        if ( factory == null || id == null || id.length() == 0 ) {
            throw new JMSException(RB.getString(this,"jms.connection.ValidIdRequired"));
        }

        _factory   = factory;
        _clientId  = id;
        // Replaces the Vector built by the field initializer.
        _sessions  = new java.util.Vector();

        // New connections are stopped; sessions deliver nothing until start() is called.
        _stopped   = true;
    }

    /**
     * This method gets client ID.
     * @return client ID string when id locked
     */
    public String getClientID() throws JMSException {
        if (_closed) {
            throw new javax.jms.IllegalStateException(RB.getString(this,"jms.connection.ConnotUseClosedConnection"));
        }

        // Reading the id locks it, as start() does; any later setClientID() throws.
        _idLocked = true;
        return _clientId;
    }

    /**
     * This method sets client ID.
     * @param id client id string
     */
    public void setClientID(String id) throws JMSException {
        if (_closed) {
            throw new javax.jms.IllegalStateException(RB.getString(this,"jms.connection.ConnotUseClosedConnection"));
        }

        if (_idLocked) {
            throw new javax.jms.IllegalStateException(RB.getString(this,"jms.connection.CannotChangeClietId"));
        }
            
        // A null or empty id is ignored and the current id is kept.
        if ( (id != null) && (id.length() > 0) ) {

            // Only the first replacement saves the id the connection was created with, so
            // idIsUserSupplied() always compares against that id.
            if (_originalClientId == null) {
                _originalClientId = _clientId;
            }

            _clientId = id;
        }
    }
    
    /**
     * This method gets ConnectionMetaData object for the Connection.
     * @return a ConnectionMetaData object that provides information about this JMS Connection.
     */
    public ConnectionMetaData getMetaData() throws JMSException {
        if (_closed) {
            throw new javax.jms.IllegalStateException(RB.getString(this,"jms.connection.ConnotUseClosedConnection"));
        }
        return _metaData;
    }
    
    /**
     * This method gets ExceptionListener.
     * @return ExceptionListener object.
     */
    public ExceptionListener getExceptionListener() throws JMSException {
        if (_closed) {
            throw new javax.jms.IllegalStateException(RB.getString(this,"jms.connection.ConnotUseClosedConnection"));
        }
        return _exceptionListener;
    }
    
    /**
     * This method sets an exception listener for the Connection.
     * @param listener the ExceptionListener.
     */
    public void setExceptionListener(ExceptionListener listener) throws JMSException {
        if (_closed) {
            throw new javax.jms.IllegalStateException(RB.getString(this,"jms.connection.ConnotUseClosedConnection"));
        }
        _exceptionListener = listener;
    }

    /**
     * This method notify ExceptionListener. property of JMS Exception.
     * And before notification, connection will be destroyed.
     */
    public void notifyExceptionListener(JMSException exp) {
        // if exception is connection to a server being lost, destroy the connection
        if ( exp.getErrorCode()!=null && exp.getErrorCode().equals(JmsErrorCodes.CONNECTION_TO_SERVER_DROPPED) ) {
            // Only the server-dropped error code destroys the connection. A failed destroy is only
            // printed, and the listener is notified in every case.
            try {
                // Its up to the developer to decide if the client should automatically re-connect.
                // Destroy the connection as its object state no longer represents the server state.
                destroy();
            } catch ( JMSException e ) {
                e.printStackTrace();
            }
        }
        if (_exceptionListener != null) {
            _exceptionListener.onException(exp);
	    }
    }
    
    /**
     * This method starts delivery of incoming messages in JMS Connection and then
     * starts Session in the connection. This method should call before receiving
     * any messages in the connection.
     */
    public synchronized void start() throws JMSException {        
        if (_closed) {
            throw new javax.jms.IllegalStateException(RB.getString(this,"jms.connection.ConnotUseClosedConnection"));
        }
        
        _idLocked = true;
        
        try {
            // Calling start() on a running connection does nothing.
            if ( _stopped ) {
                Enumeration sessions = _sessions.elements();
                while (sessions.hasMoreElements()) {
                    JmsSession session = (JmsSession) sessions.nextElement();
                    session.start();
                }
                
                _stopped = false;
            }
        } 
        catch (JMSException e) {
            throw e;
        }
    }
    
    /**
     * This method stops delivery of incoming messages in JMS Connection and then
     * the Session in the connection is stopped. This method pauses delivery of
     * messages in the connection.
     */
    public synchronized void stop() throws JMSException {
        if (_closed) {
            throw new javax.jms.IllegalStateException(RB.getString(this,"jms.connection.ConnotUseClosedConnection"));
        }
        
        if ( ! _stopped ){
            Enumeration sessions = _sessions.elements();
            while (sessions.hasMoreElements()) {
                JmsSession session = (JmsSession) sessions.nextElement();
                session.stop();
            }

            _stopped = true;
        }
    }
    
    /**
     * This method closes the JMS Connection. Closing a Connection closes all of
     * Sessions like Queue Session Topic Session For that Connection.
     */
    public synchronized void close() throws JMSException {
        if ( ! _closed ) {
            
            // We first must "stop" the MessageListeners associated with the 
            // Connection, then close each Session of the Connection.
            stop();
            
            // Need to close all sessions
            Object sess[] = _sessions.toArray();
            // Iterating over a snapshot keeps the loop valid if a session removes itself from
            // _sessions while closing.
            for (int i = 0; i < sess.length; i++) {
                JmsSession session = (JmsSession)sess[i];
                session.close();
            }

            // Instruct the connection stub to close the 
            // ServerConnection component associated with this JMS Connection.
            getJmsConnectionStub().close();
            // If the stub close throws first, _closed stays false and the connection stays
            // registered with the factory.
            _stub = null;
            
            // tell factory removing this connection. 
            _factory.removeConnection(this);
            _factory = null;
            _closed = true;
        }
    }

    /**
     * This method destroys the JMS Connection. Destroying a Connection destroys all of
     * Sessions like Queue Session Topic Session For that Connection, without
     * stopping the Connection first.
     */
    public synchronized void destroy() throws JMSException {
        // Unlike close(), this does not stop the sessions first.
        if ( ! _closed ) {

            // Need to destroy all sessions
            Object sess[] = _sessions.toArray();
            for (int i = 0; i < sess.length; i++) {                
                JmsSession session = (JmsSession)sess[i];
                session.destroy();
            }

            // Instruct the connection stub to destroy the 
            // ServerConnection component associated with this Jms Connection.
            getJmsConnectionStub().destroy();
            _stub = null;

            // tell factory removing this connection. 
            _factory.removeConnection(this);
            _factory = null;
            _closed = true;
        }
    }
    
    public String getConnectionId() {
        return _connectionId;
    }

    JmsConnectionStubIfc getJmsConnectionStub() throws JMSException {
        // _stub is null after close or destroy, so callers get a JMSException rather than a
        // NullPointerException.
        if (_stub == null)
            throw new JMSException(RB.getString(this, "jms.connection.StubIsNull"));

        return _stub;
    }
        
    protected void addSession(JmsSession session) {
        _sessions.addElement(session);
    }
    
    protected void removeSession(JmsSession session) {
        _sessions.removeElement(session);
    }
    
    protected boolean isManaged(JmsSession session) {
        return _sessions.contains(session);
    }

    protected Enumeration getSessions() {
        return _sessions.elements();
    }

    protected Logger getLogger() {
        return LoggerService.createDefaultLogger();
    }

    protected boolean isStopped() { return _stopped; }
    protected boolean isClosed()  { return _closed; }
    // notification for temporary destination deleting; only checks that the destination is owned by this connection
    synchronized void deleteTemporaryDestination(JmsDestination dest) throws JMSException {
        if( (null == dest) || (!(dest instanceof JmsTemporaryDestination)) ) {
            throw new JMSException(RB.getString(this, "jms.connection.NotTempDest"));
        }

        JmsTemporaryDestination temp_dest = (JmsTemporaryDestination)dest;

        if( temp_dest.getOwningConnection() != this) {
            throw new JMSException(RB.getString(this, "jms.connection.BadUseOfTempDest"));
        }
    }

    /**
     * True only when setClientID() replaced the id with a different value. For example, created
     * with "A" and then set to "B", this gives true; set back to "A", it gives false.
     */
    public boolean idIsUserSupplied() {
        return (     (_originalClientId != null) 
                            && 
                                (! _originalClientId.equals(_clientId)) 
                          );
    }

    /**
     * Appends the user-supplied client id to a durable subscription name. Any suffix after the
     * first separator is dropped first, so "sub" and "sub__::__A" both become "sub__::__B" when
     * the id is "B". The name is returned unchanged if it is null or the id is not user-supplied.
     */
    public String assembleClientSpecificSubscriptionName(String strSubscriptionName) {
        String strResult = strSubscriptionName;

        if(     (strSubscriptionName != null) 
             && 
                idIsUserSupplied()
          )
        {
            String strSubscriptionShortName = strSubscriptionName;
            int iOffset = strSubscriptionShortName.indexOf(USER_SUPPLIED_ID_SEPARATOR);
            if(iOffset != -1) {
                strSubscriptionShortName = strSubscriptionName.substring(0, iOffset);
            }
            StringBuffer strResultBuffer = new StringBuffer(strSubscriptionShortName);
            strResultBuffer.append(USER_SUPPLIED_ID_SEPARATOR);
            strResultBuffer.append(_clientId);
            strResult = strResultBuffer.toString();
        }

        return strResult;
    }

    /* instance variables */
    boolean _closed;
    boolean _stopped;

    protected boolean _idLocked = false;

    private String _clientId           = null;
    // Used to determine if user supplied and distiguish between versions use to construct subscription name.
    private String _originalClientId   = null; 

    private transient ExceptionListener _exceptionListener = null;
    private transient Vector _sessions = new Vector();
    private transient JmsConnectionFactory  _factory = null;
    private transient JmsConnectionStubIfc  _stub = null;
    private transient String                _connectionId = null;

    /* static variables */
    static private final JmsConnectionMetaData _metaData = new JmsConnectionMetaData();

    /**
     * Separates the subscription name from the client id; the text before its first occurrence is
     * kept as the short name.
     */
    static private final String USER_SUPPLIED_ID_SEPARATOR = "__::__";
}
