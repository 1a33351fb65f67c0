package jrun.ejb.metadata;

/**
 * SessionMetaData holds a session element of ejb-jar.xml; the timeout and the instance pool sizes
 * come from the bean's entry in jrun-ejb-jar.xml.
 */
public class SessionMetaData extends ClientInvokableMetaData
{
    private String sessionType;
    private String transactionType;

    public boolean isStateless()
    {
        // Exact, case-sensitive match. A missing type makes both isStateless and isStateful false.
        return("Stateless".equals(sessionType));
    }

    public boolean isStateful()
    {
        return("Stateful".equals(sessionType));
    }

    public boolean isBeanManagedTx()
    {
        return("Bean".equals(transactionType));
    }

    public boolean isContainerManagedTx()
    {
        // A missing transaction-type counts as container-managed.
        return(!isBeanManagedTx());
    }

    private jrun.ejb.metadata.jrun.SessionMetaData jrun()
    {
        // The bean's jrun-ejb-jar entry must be a jrun SessionMetaData, or this cast throws
        // ClassCastException.
        return((jrun.ejb.metadata.jrun.SessionMetaData) getJRunMetaData());
    }

    /** Seconds a stateful bean may stay unused before it is removed. */
    public int getTimeout()
    {
        return(jrun().getTimeout());
    }

    public int getMaxInstancePoolSize()
    {
        // Without a setting in the entry this is 2, and the minimum is 0.
        return(jrun().getMaxInstancePoolSize());
    }

    public void setMaxInstancePoolSize(int value)
    {
        // Writes through to the jrun-ejb-jar entry, so every holder of that entry sees the change.
        jrun().setMaxInstancePoolSize(value);
    }

    public int getMinInstancePoolSize()
    {
        return(jrun().getMinInstancePoolSize());
    }

    public void setMinInstancePoolSize(int value)
    {
        jrun().setMinInstancePoolSize(value);
    }
}
