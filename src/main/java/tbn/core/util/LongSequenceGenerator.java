package tbn.core.util;

/**
 * Generates (preferably) unique long numbers,
 * suitable as sequence numbers. 
 */
public class LongSequenceGenerator {

	
	public LongSequenceGenerator(long sequenceNumber) {
			
		this.sequenceNumber = sequenceNumber;
	}
	
	private long sequenceNumber;

	/**
	 * Never returns a negative number: seed Long.MAX_VALUE-1 gives MAX_VALUE, then 0, then 1.
	 */
	synchronized public long getNextSequenceNumber() {
		
		sequenceNumber++;
		
		//in case of wrap-around, reset sequence number to zero
		if(sequenceNumber < 0) {
			
			sequenceNumber = 0;
		}
		
		return sequenceNumber;
	}
}
