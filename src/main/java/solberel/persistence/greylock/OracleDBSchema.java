/*
 * Vendor schema that passes the vendor name unchanged to AbstractDBSchema.
 */
package solberel.persistence.greylock;

public class OracleDBSchema extends AbstractDBSchema{
	public OracleDBSchema(String dbVendor)throws Exception{
		super(dbVendor);
	}

}
