package jrun.jms.core.client;

import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;

/**
 * Interface which defines the functions that should be implemented by a ServerSessionPool.
 * It provides the method recycle() to put a ServerSession back to the pool.
 */
public interface JMSServerSessionPoolItf extends ServerSessionPool {
    /**
     * recycle the ServerSession to a ConnectionConsumer
     */ 
    public void recycle(ServerSession ss);
}
