/*
 * A plain serializable bean whose setters store each value unchecked and whose getters return it,
 * so every String property reads null and authMethodRequired reads false until set. No field is
 * transient, so all eight travel whenever the descriptor is serialized.
 */
package solberel.ri.metadata;

/**
 * The CSIv2 security a bean's IOR advertises, as the RI's &lt;ior-security-config&gt; gives it:
 * transport integrity, confidentiality and trust, client authentication and caller propagation.
 * It travels with the bean's proxies (ClientInvocationHandlerImpl).
 */
public class EjbIORConfigurationDescriptor implements java.io.Serializable {
	/**
	 * Each setting is kept as the exact string its setter received; nothing here checks,
	 * normalizes or compares the values.
	 */
	private String integrity;
	private String confidentiality;
	private String establishTrustInTarget;
	private String establishTrustInClient;
	private String authenticationMethod;
	private String realmName;
	private String callerPropagation;
	/**
	 * Reads false, the Java default for a boolean field, until setAuthMethodRequired is called.
	 */
	private boolean authMethodRequired;

	public String getIntegrity() {
		return integrity;
	}

	public void setIntegrity(String value) {
		integrity = value;
	}

	public String getConfidentiality() {
		return confidentiality;
	}

	public void setConfidentiality(String value) {
		confidentiality = value;
	}

	public String getEstablishTrustInTarget() {
		return establishTrustInTarget;
	}

	public void setEstablishTrustInTarget(String value) {
		establishTrustInTarget = value;
	}

	public String getEstablishTrustInClient() {
		return establishTrustInClient;
	}

	public void setEstablishTrustInClient(String value) {
		establishTrustInClient = value;
	}

	public String getAuthenticationMethod() {
		return authenticationMethod;
	}

	public void setAuthenticationMethod(String value) {
		authenticationMethod = value;
	}

	public String getRealmName() {
		return realmName;
	}

	public void setRealmName(String value) {
		realmName = value;
	}

	public String getCallerPropagation() {
		return callerPropagation;
	}

	public void setCallerPropagation(String value) {
		callerPropagation = value;
	}

	public boolean isAuthMethodRequired() {
		return authMethodRequired;
	}

	/**
	 * Stores only the flag; it is not tied to whether authenticationMethod or realmName has been
	 * set.
	 */
	public void setAuthMethodRequired(boolean value) {
		authMethodRequired = value;
	}
}
