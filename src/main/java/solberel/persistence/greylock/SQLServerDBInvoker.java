/*
 * Vendor invoker that adds nothing to AbstractDBInvoker's collect-and-run behaviour.
 */
package solberel.persistence.greylock;

public class SQLServerDBInvoker extends AbstractDBInvoker{

	public SQLServerDBInvoker(){
	}
}
