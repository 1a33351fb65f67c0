/*
 * Client entry whose reference lists and init all come from RefMetaData.
 */
package solberel.ri.metadata;

public class AppClientMetaData extends RefMetaData {

	public AppClientMetaData() {
	}

}
