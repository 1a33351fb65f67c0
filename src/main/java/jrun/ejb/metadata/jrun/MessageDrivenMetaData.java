package jrun.ejb.metadata.jrun;

/**
 * MessageDrivenMetaData holds a message-driven bean's entry in jrun-ejb-jar.xml: also the bounds
 * of its instance pool.
 */
public class MessageDrivenMetaData extends EJBMetaData
{
    private int minPoolSize = 0;
    /**
     * Defaults when the entry gives none: a minimum of 0 and a maximum of 2. There are no setters.
     */
    private int maxPoolSize = 2;

    public int getMinPoolSize()
    {
        return(minPoolSize);
    }

    public int getMaxPoolSize()
    {
        return(maxPoolSize);
    }
}
