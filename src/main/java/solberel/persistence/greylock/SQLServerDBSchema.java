/*
 * Vendor schema that passes the vendor name unchanged to AbstractDBSchema.
 */
package solberel.persistence.greylock;

public class SQLServerDBSchema extends AbstractDBSchema{
	public SQLServerDBSchema(String dbVendor)throws Exception{
		super(dbVendor);
	}

}
