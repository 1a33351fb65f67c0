/*
 * Base for entries holding EJB, resource and resource environment reference lists. Each add method
 * sets this object as the reference's parent, and each getter returns an iterator over its own
 * list.
 */
package solberel.ri.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

public class RefMetaData extends XMLMetaData {

	private List ejbRefMetaData = new ArrayList();
	private List resourceEnvRefMetaData = new ArrayList();
	private List resourceRefMetaData = new ArrayList();

	public RefMetaData() {
		addAcronym("EJB");
	}

	public void addEJBRef(EJBRefMetaData metaData) {
		metaData.setParent(this);
	}

	public void addResourceRef(ResourceRefMetaData metaData) {
		metaData.setParent(this);
	}

	public void addResourceEnvRef(ResourceEnvRefMetaData metaData) {
		metaData.setParent(this);
	}

	public Iterator getEJBRefs() {
		return ejbRefMetaData.iterator();
	}

	public Iterator getResourceRefs() {
		return resourceRefMetaData.iterator();
	}

	public Iterator getResourceEnvRefs() {
		return resourceEnvRefMetaData.iterator();
	}

	/**
	 * Calls init on each resource reference in list order; EJB and environment references are not
	 * touched here.
	 */
	public void init() {
		Iterator it = getResourceRefs();
		// setup local resource references
		while (it.hasNext()) {
			ResourceRefMetaData resMetaData = (ResourceRefMetaData) it.next();			
			resMetaData.init();
	  }
	}

}
