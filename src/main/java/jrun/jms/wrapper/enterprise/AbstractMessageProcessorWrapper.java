package jrun.jms.wrapper.enterprise;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;

import jrun.jms.core.client.JmsMessageConsumer;
import jrun.jms.core.client.JmsMessageProducer;

/** 
 * Helper class to implement common processor behavior.
 * <p>
 * This class holds the reference to the delegate processor, as well 
 * as the session that created this entity, if any. This class
 * also maintains the common state of the processor.
 * 
 * */
public class AbstractMessageProcessorWrapper 
{
    private SessionWrapper m_sessionWrapper;
    private boolean m_closed = false;
    private Object m_delegate = null;    

    /**
     * Returns the delegate processing object for this wrapper
     * @return delegate processing object for this wrapper
     */
    public Object getDelegate(){
      return m_delegate;
    }


    /**
     * Sets the delegate processing object for this wrapper
     * @param delegate delegate processing object for this wrapper
     */
    public void setDelegate(Object  delegate){
	// A null delegate is allowed and clears the wrapper; a non-null one must be a MessageProducer
	// or MessageConsumer.
	if(delegate != null &&
       ((delegate == null) || 
	    (!(delegate instanceof MessageProducer) &&
	     !(delegate instanceof MessageConsumer)  ))){
	    throw new RuntimeException("Invalid delegate object type specified");
	}

	m_delegate = delegate;;
    }

   /**
     * Sets the session wrapper for this wrapper
     * @param sw session wrapper for this wrapper
     */
    public void setSessionWrapper(SessionWrapper sw){
	m_sessionWrapper = sw;
    }

    /**
     * Returns the session wrapper instance for this wrapper
     * @return session wrapper instance for this wrapper
     */
    public SessionWrapper getSessionWrapper(){
	return m_sessionWrapper;
    }


    /**
     * Closes the underlying wrapper object
     *@exception JMSException problem during closure of the wrapper
     */
    public void close() throws JMSException{

	if(!isClosed()){

        // while a transaction is in progress the delegate is left open, otherwise (and without a
        // session wrapper) it is closed
	    if (m_sessionWrapper == null || !m_sessionWrapper.TransactioninProgress()) {		
		try {
		    if (m_delegate instanceof MessageProducer){
			((MessageProducer)m_delegate).close();		    
		    }
		    else if (m_delegate instanceof MessageConsumer){
			((MessageConsumer)m_delegate).close();		    
		    }
		} 
		catch(JMSException jmse){
	       
		} 
		finally
        {
		    m_delegate = null;
		}
	    }	
    		// The session link is cleared and the wrapper marked closed even when the delegate was
    		// left open for a transaction.
    		m_sessionWrapper = null;
	    	m_closed = true;
	}	
    }


    /**
     * Once true, the closed state sticks; a null delegate or a closed JRun producer or consumer
     * delegate also counts as closed.
     */
    public boolean isClosed()
    {
	if(!m_closed)
	    {
		if(m_delegate == null)
		    m_closed = true;		
		if(m_delegate instanceof JmsMessageProducer)
		    {
			if(m_delegate != null
			   && ((JmsMessageProducer)m_delegate).isClosed())
			    {		    
				m_closed = true;
			    }
		    }
		else if(m_delegate instanceof JmsMessageConsumer)
		{
		    if(m_delegate != null
		       && ((JmsMessageConsumer)m_delegate).isClosed())
			{		    
				m_closed = true;
			}
		}		
	    }	
	return m_closed;
    }

}
