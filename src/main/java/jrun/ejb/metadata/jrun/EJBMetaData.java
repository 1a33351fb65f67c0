package jrun.ejb.metadata.jrun;

import jrun.j2ee.metadata.ServerJ2EEMetaData;

/**
 * EJBMetaData holds a bean's entry in jrun-ejb-jar.xml: the JNDI name its home is bound under
 * (the local home under "local/" and that name), the instance cache size, an interceptor list
 * replacing the default chain, the use of the server's shared RMI broker, the transaction domain,
 * the clustering of home and objects, and the JNDI names its references point to.
 */
public class EJBMetaData extends ServerJ2EEMetaData
{
    private String ejbName;
    /**
     * Null when the descriptor gives none, until JRunEJBJarMetaData.getEJB sets it to the
     * ejb-name.
     */
    private String jndiName;
    /**
     * Used when the entry gives no cache size.
     */
    private int cacheSize = 100;
    private InterceptorsMetaData interceptorsMetaData;
    /**
     * False unless the entry sets it, so by default the bean gets no shared broker.
     */
    private boolean multiplexing;
    private String txDomainName;
    /**
     * Both cluster flags are false unless the entry sets them.
     */
    private boolean clusterHome;
    private boolean clusterObject;

    public String getEJBName()
    {
        return(ejbName);
    }

    public void setEJBName(String value)
    {
        ejbName = value;
    }

    public String getJNDIName()
    {
        return(jndiName);
    }

    public void setJNDIName(String value)
    {
        jndiName = value;
    }

    public int getCacheSize()
    {
        return(cacheSize);
    }

    /** Null when the bean keeps the default interceptor chain. */
    public InterceptorsMetaData getInterceptorsMetaData()
    {
        return(interceptorsMetaData);
    }

    public boolean isMultiplexing()
    {
        return(multiplexing);
    }

    /** Null for the transaction service's default domain. */
    public String getTXDomainName()
    {
        return(txDomainName);
    }

    public boolean isClusterHome()
    {
        return(clusterHome);
    }

    public boolean isClusterObject()
    {
        return(clusterObject);
    }
}
