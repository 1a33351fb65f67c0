package jrun.ejb.metadata.jrun;

import solberel.persistence.JDBCMappingsMetaData;

/**
 * EntityMetaData holds an entity's entry in jrun-ejb-jar.xml: also the commit option ("A" keeps
 * instances cached between transactions, "C" loads them in each) and whether an instance is
 * always stored, changed or not, and for a CMP entity its JDBC mappings (jdbc-mappings: data
 * source, table creation and deletion, SQL that replaces the container's).
 */
public class EntityMetaData extends EJBMetaData
{
    /**
     * Used when the entry gives no commit option.
     */
    private String commitOption = "C";
    /**
     * False unless set.
     */
    private boolean alwaysDirty;
    /**
     * Never null: an entity without jdbc-mappings gets empty mappings, so callers need no null
     * check.
     */
    private JDBCMappingsMetaData jdbcMappingsMetaData = new JDBCMappingsMetaData();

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

    public JDBCMappingsMetaData getStoreMetaData()
    {
        return(jdbcMappingsMetaData);
    }

    /**
     * Called once the create-table flag is set. The createTable mapping itself is made by the
     * entity's persistence manager from its CMP fields when the container starts, unless the
     * mappings already hold one; so there is nothing to make here.
     */
    public void initCreateTable()
    {
    }

    /** As initCreateTable, for the deleteTable mapping and the delete-table flag. */
    public void initDeleteTable()
    {
    }
}
