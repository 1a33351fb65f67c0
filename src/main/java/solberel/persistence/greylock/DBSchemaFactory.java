package solberel.persistence.greylock;

/**
 * Gives the vendor's DBSchema, as ClassMappings names it.
 */
public class DBSchemaFactory{

	public static DBSchema getDBSchema(String vendor) throws Exception{
		// The class ClassMappings gives for the vendor must have a public constructor taking one
		// String.
		return (DBSchema)ClassMappings.getClass(vendor, "_SCHEMA")
			.getConstructor(new Class[]{String.class}).newInstance(new Object[]{vendor});
	}
}
