package solberel.persistence.greylock;

/**
 * Gives a new invoker of the vendor, as ClassMappings names it.
 */
public class DBInvokerFactory{

	public static DBInvoker getInvoker(String vendor) throws Exception{
		// A new instance on each call, so queued SQL is never shared between callers.
		return (DBInvoker)ClassMappings.getClass(vendor, "_INVOKER").newInstance();
	}
}
