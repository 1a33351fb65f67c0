package jrun.j2ee.metadata;

import solberel.xml.XMLMetaData;

/**
 * EJBRefMetaData loads, stores, and provides access to the jrun specific meta-data
 * for the following tag(s) within the "j2eeEnv" element.:
 * <ul>
 * <li> ejb-ref
 * </ul>
 */

public class EJBRefMetaData extends XMLMetaData
{
    /**
     * J2EEMetaData.getEJBRefByName calls equals on this, so a null value throws there.
     */
    private String ejbRefName;
	private String jndiName;
    /**
     * The ejb-name (or "jar#ejb-name") of the bean the reference points to, if any.
     */
    private String ejbLink;

	/**
	 * Registers the package prefix and the EJB acronym with XMLMetaData.
	 */
	public EJBRefMetaData()
	{
        addPackagePrefix("jrun.servlet.metadata.jrunweb");
        addAcronym("EJB");
	}

    public String getEJBRefName()
    {
        return(ejbRefName);
    }

    public String getEJBLink()
    {
        return(ejbLink);
    }

    public String getJNDIName()
    {
        return(jndiName);
    }

    public void setEJBRefName(String value)
    {
        ejbRefName = value;
    }

    public void setJNDIName(String value)
    {
        jndiName = value;
    }
}
