/*
 * Groups the transport, AS and SAS context entries of an IOR security config and flattens them
 * into one EjbIORConfigurationDescriptor.
 */
package solberel.ri.metadata;

import solberel.xml.XMLMetaData;

public class IORSecurityConfigMetaData extends XMLMetaData {

	private TransportConfigMetaData transportConfig;
	private ASContextMetaData asContext;
	private SASContextMetaData sasContext;

	public IORSecurityConfigMetaData() {
		addAcronym("IOR");
		addAcronym("SAS");
		addAcronym("AS");
	}

	public TransportConfigMetaData getTransportConfig() {
		return transportConfig;
	}

	public ASContextMetaData getASContext() {
		return asContext;
	}

	public SASContextMetaData getSASContext() {
		return sasContext;
	}

	/**
	 * Builds a new descriptor on each call by copying the four transport values, the AS auth
	 * method, realm and required flag, and the SAS caller propagation; all three parts must be set
	 * first, since each is read without a null check.
	 */
	public EjbIORConfigurationDescriptor getEjbIORConfigurationDescriptor() {
		EjbIORConfigurationDescriptor desc = new EjbIORConfigurationDescriptor();
        // TransportConfig
        desc.setIntegrity(transportConfig.getIntegrity());
        desc.setConfidentiality(transportConfig.getConfidentiality());
        desc.setEstablishTrustInTarget(transportConfig.getEstablishTrustInTarget());
        desc.setEstablishTrustInClient(transportConfig.getEstablishTrustInClient());
        // AS Context
        desc.setAuthenticationMethod(asContext.getAuthMethod());
        desc.setRealmName(asContext.getRealm());
        desc.setCallerPropagation(sasContext.getCallerPropagation());
        desc.setAuthMethodRequired(asContext.getRequired());
        return desc;
	}

}
