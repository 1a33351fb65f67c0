package jrun.jms.wrapper.enterprise;

/**
 * Common interface for MessageProcessor. <br>
 * Sole purpose is to maintain contol over object lifecycle.
 * 
 */
public interface MessageProcessorWrapper
{
    /**
     * Gets the underlying delegate object
     * @return the underlying delegate object
     */
    public Object getDelegate();

    /**
     * Sets the underlying delegate object
     * @param  delegate the underlying delegate object
     */
    public void  setDelegate(Object delegate);
}
