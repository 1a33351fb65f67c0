/*
 * Vendor sequencer that passes the name, data source, increment and number flag unchanged to
 * AbstractSequencer.
 */
package solberel.persistence.greylock;

import javax.sql.DataSource;

public class PointbaseSequencer extends AbstractSequencer{
	public PointbaseSequencer(String seqName , DataSource ds , int incrementBy , boolean isNumber)throws Exception{
		super(seqName , ds , incrementBy , isNumber);
	}
}
