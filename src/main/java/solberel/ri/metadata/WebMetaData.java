/*
 * Web module entry adding module name, display name and context root to the reference lists and
 * init of RefMetaData.
 */
package solberel.ri.metadata;

public class WebMetaData extends RefMetaData {

	private String moduleName;
	private String displayName;
	private String contextRoot;

	/**
	 * Registers no acronyms beyond the EJB one added by the RefMetaData constructor.
	 */
	public WebMetaData() {
	}

	public String getContextRoot() {
		return contextRoot;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setContextRoot(String contextRoot) {
		this.contextRoot = contextRoot;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

}
