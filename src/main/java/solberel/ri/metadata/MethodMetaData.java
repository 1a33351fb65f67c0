/*
 * Extends the jrun method metadata with a bean constant and string.
 */
package solberel.ri.metadata;

public class MethodMetaData extends jrun.ejb.metadata.MethodMetaData {

	protected static final String BEAN_STRING = "Bean";

	public final static int BEAN = 4;

}
