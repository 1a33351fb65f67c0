package jrun.jms.core.client;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;

import jrun.jms.asf.MDBServerSessionPoolImpl;

import solberel.logger.Logger;
import solberel.logger.LoggerService;
import solberel.util.Trace;

/**
 * This class provides the common implementation for Topic and Queue connection consumers.
 * It implements most of the methods from ConnectionConsumer and MessageListener.
 */
abstract class JmsConnectionConsumer implements ConnectionConsumer, MessageListener {
    /**
     * This constructor takes a ServerSessionPool pool and the maximum number of 
     * messages that should be assigned to a ServerSession maxMessages.
     *
     * @param pool ServerSessionPool.
     * @param maxMessages an int max number of messages.
     */
    JmsConnectionConsumer(ServerSessionPool pool, int maxMessages) {
        pool_ = pool;
        // Zero or a negative count becomes 1.
        maxMessages_ = (maxMessages > 0) ? maxMessages : 1;
    }

    /**
     * This method gets the server session pool associated with this connection consumer
     * and returns the pool.
     */
    public ServerSessionPool getServerSessionPool() throws JMSException {
        return pool_;
    }

    /**
     * This method closes the connection consumer by setting the pool to null.
     */
    public void close() throws JMSException {
        // After this, onMessage() fails inside its try block, and the failure is only logged.
        pool_ = null;
    }

    /**
     * This method gets the available ServerSession from the pool and delivers the message to it.
     */
    public void onMessage(Message msg) {
        
        // A one-element array, because the session commit takes an array of message ids.
        String _idToCommit[] = new String[1];
        boolean _autocommit =  false;
 
        try {
            ServerSession _session = pool_.getServerSession();
            if (Trace.jmscc) {
                Trace.trace("Got session: in thread : " + _session.hashCode());
            }

            JmsSession  _delegateSession = (JmsSession)_session.getSession(); 
            _delegateSession.setUseByAplicationServerFacilities();
            _delegateSession.setParent(getSession()); 

            // An MDB pool that requires no transaction gets the message committed before delivery.
            // A failed commit is only traced; delivery still happens, with _autocommit already
            // true.
            if( pool_ instanceof MDBServerSessionPoolImpl){
               if(!((MDBServerSessionPoolImpl)pool_).transactionRequired()){
                  try { 
                     _autocommit = true;
                     _idToCommit[0]=msg.getJMSMessageID();
                     getSession().commit(_idToCommit);
                   } catch(Exception ex) {
                      if (Trace.jmscc) {
                         Trace.trace("Fail to commit message"+_idToCommit[0] );
                      }
                   }
               }
            }

            /* deliver messages */
            _delegateSession.onMessage(msg, _autocommit);
           
            if (Trace.jmscc) {
                Trace.trace("Satrting jms server session:" + _session.hashCode());
            }

            // The server session is started only after the message has been handed to its delegate
            // session.
            _session.start();
        } catch (Exception ex) {
            getLogger().logError(ex);
        } catch (Throwable th) { // this handler might be invoked for any errors
            getLogger().logError(th);
        }
     } 

     abstract JmsSession getSession();

     int getMaxMessages() {
         return maxMessages_;
     }

     protected Logger getLogger() {
         return LoggerService.createDefaultLogger();
     }


     private ServerSessionPool pool_ = null;
     private int maxMessages_ = 1;
}
