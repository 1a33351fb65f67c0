/*
 * Vendor schema that passes the vendor name unchanged to AbstractDBSchema.
 */
package solberel.persistence.greylock;

public class PointbaseDBSchema extends AbstractDBSchema{
	public PointbaseDBSchema(String dbVendor)throws Exception{
		super(dbVendor);
	}

}
