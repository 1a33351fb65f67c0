package jrun.jms.core.client;

import javax.jms.JMSException;

// interface for connection stub. this is used by jms client to get its 
// first initial connection component and server session ids from 
// jms server before any further communication between jms client and server.
public interface JmsConnectionStubIfc 
{
    public JmsSessionStubIfc createSession(int ack_mode, boolean transacted)
        throws JMSException;
    // NOTE: connection componnet should put new session into its session list

    
    // close connection component: instruct session returned by createSession()
    // to close its session compenent, then stop itself.
    public void close()
        throws JMSException;
    
    // send destroy message to all current session.
    public void destroy()
        throws JMSException;
    
    /**
     * JmsConnection calls this once, right after the server creates the connection, and caches the
     * result.
     */
    public String getConnectionId()
        throws JMSException;
}
