/*
 * Stores one resource reference: its reference name, the JNDI name of the connection factory, and
 * a user and password, all plain strings set and read through matching accessors.
 * J2EEMetaData.getResourceRefByName matches on getResRefName, so that name must be set before the
 * object is searched, or the lookup throws NullPointerException.
 */
package jrun.j2ee.metadata;

import solberel.xml.XMLMetaData;

/**
 * ResourceRefMetaData loads, provides access to, and stores
 * the JRun Specific connection factory reference meta-data.
 */

public class ResourceRefMetaData extends XMLMetaData
{
    private String resRefName;
	private String jndiName;
    private String user;
    private String password;

	public ResourceRefMetaData()
	{
        addPackagePrefix("jrun.servlet.metadata.jrunweb");
        addAcronym("EJB");
	}

    public String getJNDIName()
    {
        return(jndiName);
    }

    public String getPassword()
    {
        return(password);
    }

    public String getResRefName()
    {
        return(resRefName);
    }

    public String getUser()
    {
        return(user);
    }

    public void setJNDIName(String value)
    {
        jndiName = value;
    }

    public void setPassword(String value)
    {
        password = value;
    }

    public void setResRefName(String value)
    {
        resRefName = value;
    }

    public void setUser(String value)
    {
        user = value;
    }
}
