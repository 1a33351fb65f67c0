/*
 * Fixed set of connection states: each constant takes the next ordinal from a shared static
 * counter as it is created, so size() reports 3, and equals and the isX checks compare ordinals
 * only.
 */
package jrun.jms.core.client;

public final class JmsConnectionState
{
    private JmsConnectionState(String state)
    {
        state_=state;
        // Post-increment hands out the current count, then raises it, so in declaration order
        // STOPPED gets 0, RUNNING 1 and CLOSED 2.
        ord_ = upperSentinel__++;
    }

    public int getOrd(){ return ord_; }

    public String toString(){ return state_; }

    public static int size(){ return upperSentinel__; }

    /**
     * Two states with the same ordinal are equal; null or any non-state object gives false.
     */
    public  boolean equals(Object obj)
    {
        boolean result = false;
        if(obj instanceof JmsConnectionState)
        {
            JmsConnectionState cs_obj = (JmsConnectionState)obj;
            if(cs_obj.getOrd() == getOrd())
                result = true;
        }
        return result;
    }

    public boolean isRunning() { return (getOrd() == RUNNING.getOrd()); }
    public boolean isStopped() { return (getOrd() == STOPPED.getOrd()); }
    public boolean isClosed()  { return (getOrd() == CLOSED.getOrd()); }

    public static final JmsConnectionState STOPPED   = new JmsConnectionState("stopped");
    public static final JmsConnectionState RUNNING   = new JmsConnectionState("running");
    public static final JmsConnectionState CLOSED    = new JmsConnectionState("closed");

    // no initializer: the states above are created first and must not be reset
    private static   int       upperSentinel__;
    private String    state_;
    private int       ord_;
}
