package jrun.jms.wrapper.enterprise;

/**
 * Common interface implemented by wrapper classes in order to get
 * control over object lifecycle.
 * <P>
 * Defines state values for implementing classes.
 * 
 */
public interface StateObject
{
    public static final int STATUS_UNDEFINED = -1;
    public static final int STATUS_CLOSED = 1;
    public static final int STATUS_STOPPED = 2;
    public static final int STATUS_STARTED = 3;
    public static final int STATUS_WAIT = 4;
    /**
     * Set when close is called during a transaction: the connection counts as closed but its
     * delegate is still open.
     */
    public static final int STATUS_MARKED_CLOSED = 5;
}
