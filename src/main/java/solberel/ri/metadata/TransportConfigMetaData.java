/*
 * Holds the four transport-config values as strings, each null until filled in, with getters only;
 * IORSecurityConfigMetaData copies all four into its descriptor.
 */
package solberel.ri.metadata;

import solberel.xml.XMLMetaData;

/**
 * This class represents the transport-config element in sun-j2ee-ri.xml
 *
 */
public class TransportConfigMetaData extends XMLMetaData {

	private String integrity;

	private String confidentiality;

	private String establishTrustInTarget;

	private String establishTrustInClient;

	/**
	 * Unlike its sibling classes, registers no acronyms.
	 */
	public TransportConfigMetaData() {
	}

	public String getIntegrity() {
		return integrity;
	}

	public String getConfidentiality() {
		return confidentiality;
	}

	public String getEstablishTrustInTarget() {
		return establishTrustInTarget;
	}

	public String getEstablishTrustInClient() {
		return establishTrustInClient;
	}

}
