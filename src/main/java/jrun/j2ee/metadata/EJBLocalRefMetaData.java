package jrun.j2ee.metadata;

import solberel.xml.XMLMetaData;

/**
 * EJBLocalRefMetaData loads, stores, and provides access to the jrun specific
 * meta-data for the following tag(s) within the "j2eeEnv" element.:
 * <ul>
 * <li> ejb-local-ref
 * </ul>
 */

public class EJBLocalRefMetaData extends XMLMetaData
{
    /**
     * ServerJ2EEMetaData.getEJBLocalRefByName calls equals on this, so a null value throws.
     */
    private String ejbRefName;
	private String jndiName;
    /**
     * The ejb-name (or "jar#ejb-name") of the bean the reference points to, if any.
     */
    private String ejbLink;

	/**
	 * Registers the package prefix and the EJB acronym with XMLMetaData; both names stay null
	 * until their setters run.
	 */
	public EJBLocalRefMetaData()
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
