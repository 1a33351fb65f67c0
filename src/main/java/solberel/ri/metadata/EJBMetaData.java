/*
 * Per-bean entry that adds an EJB name, a JNDI name and three dependent descriptors to the
 * reference lists of RefMetaData. EnterpriseBeansMetaData.getEJB matches beans by the name kept
 * here, and the init inherited from RefMetaData sets up the bean's resource references.
 */
package solberel.ri.metadata;

public class EJBMetaData extends RefMetaData {

	private String ejbName;
	private String jndiName;

	// dependent metadata
	private EJB20CMPMetaData ejb20CMPMetaData;
	private CMPMetaData cmpMetaData;
	private IORSecurityConfigMetaData iorSecurityConfigMetaData;

	public EJBMetaData() {
		addAcronym("EJB20");
		addAcronym("EJB");
		addAcronym("CMP");
		addAcronym("IOR");
	}

	public CMPMetaData getCMPMetaData() {
		return cmpMetaData;
	}

	public EJB20CMPMetaData getEJB20CMPMetaData() {
		return ejb20CMPMetaData;
	}

	public String getEJBName() {
		return ejbName;
	}

	public IORSecurityConfigMetaData getIORSecurityConfigMetaData() {
		return iorSecurityConfigMetaData;
	}

	public String getJNDIName() {
		return jndiName;
	}

	/**
	 * Each setter replaces any earlier value; passing null clears the dependent descriptor.
	 */
	public void setCMPMetaData(CMPMetaData cmpMetaData) {
		this.cmpMetaData = cmpMetaData;
	}

	public void setEJB20CMPMetaData(EJB20CMPMetaData ejb20CMPMetaData) {
		this.ejb20CMPMetaData = ejb20CMPMetaData;
	}

	public void setEJBName(String ejbName) {
		this.ejbName = ejbName;
	}

	public void setJNDIName(String jndiName) {
		this.jndiName = jndiName;
	}

}
