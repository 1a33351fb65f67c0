/*
 * Stores one resource environment reference for a queue or topic: its reference name, the JNDI
 * name it maps to, and a flag marking it as a message-driven bean destination. J2EEMetaData finds
 * these by reference name. Both names start null and the flag starts false until the setters run.
 */
package jrun.j2ee.metadata;

import solberel.xml.XMLMetaData;

/**
 * ResourceEnvRefMetaData loads, provides access to,
 * and stores the JRun specific resource(topics and queues) reference meta-data.
 */

public class ResourceEnvRefMetaData extends XMLMetaData
{
    private String resourceEnvRefName = null;
	private String jndiName = null;
    private boolean mdbDestination = false;

	public ResourceEnvRefMetaData()
	{
        addPackagePrefix("jrun.servlet.metadata.jrunweb");
        addAcronym("EJB");
	}

    public boolean getMdbDestination()
    {
        return(mdbDestination);
    }

    public String getResourceEnvRefName()
    {
        return(resourceEnvRefName);
    }

    public String getJNDIName()
    {
        return(jndiName);
    }

    public void setJNDIName(String value)
    {
        jndiName = value;
    }

    public void setMdbDestination(boolean value)
    {
        mdbDestination = value;
    }

    public void setResourceEnvRefName(String value)
    {
        resourceEnvRefName = value;
    }
}
