package solberel.ri.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * The reference implementation's runtime descriptor (sun-j2ee-ri.xml, or &lt;module&gt;.runtime.xml;
 * root &lt;j2ee-ri-specific-information&gt;): per module, the JNDI names of beans and references,
 * IOR security, CMP settings, and the context roots of web modules.
 */
public class J2EERISpecificInformationMetaData extends XMLMetaData {
	private List webMetaData = new ArrayList();
	private List enterpriseBeansMetaData = new ArrayList();
	private AppClientMetaData appClientMetaData;

	public J2EERISpecificInformationMetaData() {
		addAcronym("J2EE");
		addAcronym("RI");
		addAcronym("JNDI");
	}

	/**
	 * Initializes the references of each module.
	 */
	public void init() {
		// Beans first, then webs, then the application client, which may be absent.
		for (Iterator it = enterpriseBeansMetaData.iterator(); it.hasNext();)
			((EnterpriseBeansMetaData) it.next()).init();
		for (Iterator it = getWebs(); it.hasNext();)
			((WebMetaData) it.next()).init();
		// Null when the descriptor has no application client.
		if (appClientMetaData != null)
			appClientMetaData.init();
	}

	/**
	 * The &lt;enterprise-beans&gt; of the EJB module of that name, or null.
	 */
	public EnterpriseBeansMetaData getEnterpriseBeansByModuleName(String moduleName) {
		for (Iterator it = enterpriseBeansMetaData.iterator(); it.hasNext();) {
			EnterpriseBeansMetaData beans = (EnterpriseBeansMetaData) it.next();
			// moduleName must not be null; beans without a module name never match, and if names
			// repeat the first one wins.
			if (moduleName.equals(beans.getModuleName()))
				return beans;
		}
		return null;
	}

	public AppClientMetaData getAppClientMetaData() {
		return appClientMetaData;
	}

	public Iterator getWebs() {
		return webMetaData.iterator();
	}

	/**
	 * The &lt;web&gt; of the web module of that name, or null.
	 */
	public WebMetaData getWebByModuleName(String moduleName) {
		for (Iterator it = getWebs(); it.hasNext();) {
			WebMetaData web = (WebMetaData) it.next();
			// As with beans: moduleName must not be null, and the first match wins.
			if (moduleName.equals(web.getModuleName()))
				return web;
		}
		return null;
	}

	/**
	 * The &lt;web&gt; of that display name, or null.
	 */
	public WebMetaData getWebByDisplayName(String displayName) {
		for (Iterator it = getWebs(); it.hasNext();) {
			WebMetaData web = (WebMetaData) it.next();
			// Unlike the module lookups, a null displayName is allowed and matches nothing.
			if (web.getDisplayName() != null && web.getDisplayName().equals(displayName))
				return web;
		}
		return null;
	}
}
