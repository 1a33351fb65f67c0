package jrun.ejb.metadata;

import solberel.xml.XMLMetaData;

/**
 * QueryMetaData holds a query of a CMP 2.0 entity: the finder or ejbSelect method, its EJB-QL and
 * whether the entities an ejbSelect returns are given through their remote interfaces.
 */
public class QueryMetaData extends XMLMetaData
{
    private QueryMethodMetaData queryMethodMetaData;
    private String resultTypeMapping;
    private String ejbQL;

    public QueryMethodMetaData getQueryMethodMetaData()
    {
        return(queryMethodMetaData);
    }

    /**
     * The EJB-QL as written. Its parsed form is kept in EntityMetaData.getParsedEJBQLQueries.
     */
    public String getEJBQL()
    {
        return(ejbQL);
    }

    public boolean hasRemoteResultTypeMapping()
    {
        // Compared exactly. A missing or "Local" mapping reads as local.
        return("Remote".equals(resultTypeMapping));
    }
}
