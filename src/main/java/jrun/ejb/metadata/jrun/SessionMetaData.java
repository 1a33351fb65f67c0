package jrun.ejb.metadata.jrun;

/**
 * SessionMetaData holds a session bean's entry in jrun-ejb-jar.xml: also the timeout of a
 * stateful bean, in seconds, and the bounds of its instance pool.
 */
public class SessionMetaData extends EJBMetaData
{
    /**
     * 1200 seconds is 20 minutes. The pool bounds default to 0 and 2.
     */
    private int timeout = 1200;
    private int minInstancePoolSize = 0;
    private int maxInstancePoolSize = 2;

    public int getTimeout()
    {
        return(timeout);
    }

    public int getMinInstancePoolSize()
    {
        return(minInstancePoolSize);
    }

    public void setMinInstancePoolSize(int value)
    {
        minInstancePoolSize = value;
    }

    public int getMaxInstancePoolSize()
    {
        return(maxInstancePoolSize);
    }

    public void setMaxInstancePoolSize(int value)
    {
        maxInstancePoolSize = value;
    }
}
