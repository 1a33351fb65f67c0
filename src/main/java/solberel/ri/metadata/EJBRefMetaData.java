package solberel.ri.metadata;

import solberel.xml.XMLMetaData;

/**
 * An &lt;ejb-ref&gt; of the RI runtime descriptor: the JNDI name an EJB reference is bound to.
 */
public class EJBRefMetaData extends XMLMetaData {
	private String ejbRefName;
	private String jndiName;

	public EJBRefMetaData() {
		addAcronym("EJB");
		addAcronym("JNDI");
	}

	public String getEJBRefName() {
		return ejbRefName;
	}

	public String getJNDIName() {
		return jndiName;
	}
}
