/*
 * Contract for a source of successive long values, where getNext may throw any exception.
 */
package solberel.persistence.greylock;

public interface Sequencer{
	public long getNext()throws Exception;
	
}
