/*
 * Container for the enterprise-beans element: keeps beans in insertion order, finds one by name
 * and initializes them all. init walks every stored bean and calls its inherited RefMetaData.init,
 * so beans must be added before init runs.
 */
package solberel.ri.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * This class represents the enterprise-beans element in sun-j2ee-ri.xml
 *
 */
public class EnterpriseBeansMetaData extends XMLMetaData {

	private String moduleName;

	private List ejbMetaData = new ArrayList();

	private CMPResourceMetaData cmpResourceMetaData;

	public EnterpriseBeansMetaData() {
		addAcronym("EJB");
		addAcronym("CMPResource");
	}

	public void addEJB(EJBMetaData md) {
		ejbMetaData.add(md);
	}

	public CMPResourceMetaData getCMPResourceMetaData() {
		return cmpResourceMetaData;
	}

	/**
	 * Linear search returning the first bean whose name equals ejbName; beans with no name are
	 * skipped, and a null argument or no match yields null.
	 */
	public EJBMetaData getEJB(String ejbName) {
		Iterator it = getEJBs();
		EJBMetaData bean = null;
		while (it.hasNext()) {
			EJBMetaData candidate = (EJBMetaData) it.next();
			String currEJBName = candidate.getEJBName();
			if ((currEJBName != null) && currEJBName.equals(ejbName)) {
				bean = candidate;
				break;
			}
		}

		return bean;
	}

	public Iterator getEJBs() {
		return ejbMetaData.iterator();
	}

	public String getModuleName() {
		return moduleName;
	}

	/**
	 * Initialize the object.
	 */
	public void init() {
		Iterator it = getEJBs();
		// initialize each ejb
		while (it.hasNext()) {
			EJBMetaData ejbMetaData = (EJBMetaData) it.next();
			
			ejbMetaData.init();
		}
	}

}
