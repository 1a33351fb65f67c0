package solberel.persistence.greylock;

import javax.sql.DataSource;

/**
 * The portable sequencer, used when a vendor has none of its own.
 */
public class GenericSequencer extends AbstractSequencer{

	public GenericSequencer(String seqName , DataSource ds , int incrementBy , boolean isNumber)throws Exception{
		// Adds nothing to AbstractSequencer; every argument is passed on unchanged.
		super(seqName , ds , incrementBy , isNumber);
	}
}
