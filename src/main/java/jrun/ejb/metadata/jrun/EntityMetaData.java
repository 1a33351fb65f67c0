package jrun.ejb.metadata.jrun;

/**
 * EntityMetaData holds an entity's entry in jrun-ejb-jar.xml: also the commit option ("A" keeps
 * instances cached between transactions, "C" loads them in each) and whether an instance is
 * always stored, changed or not.
 */
public class EntityMetaData extends EJBMetaData
{
    private String commitOption = "C";
    private boolean alwaysDirty;

    public String getCommitOption()
    {
        return(commitOption);
    }

    public boolean isAlwaysDirty()
    {
        return(alwaysDirty);
    }

    public void setAlwaysDirty(boolean value)
    {
        alwaysDirty = value;
    }
}
