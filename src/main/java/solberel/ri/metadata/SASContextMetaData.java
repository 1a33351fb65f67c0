/*
 * Holds the SAS caller propagation setting, read by IORSecurityConfigMetaData when building its
 * descriptor.
 */
package solberel.ri.metadata;

import solberel.xml.XMLMetaData;

/**
 * This class represents the sas-context element in sun-j2ee-ri.xml
 *
 */
public class SASContextMetaData extends XMLMetaData {

	/**
	 * The allowed values are only listed; the getter checks nothing against them.
	 */
	public static final String[] callerPropagation_values = new String[] {"none", "supported", "required"};

	private String callerPropagation;

	public SASContextMetaData() {
		addAcronym("SAS");
	}

	public String getCallerPropagation() {
		return callerPropagation;
	}

}
