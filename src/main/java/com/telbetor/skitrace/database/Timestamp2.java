package com.telbetor.skitrace.database;

/**
 * Comparable with no type parameter; comparing with anything that is not a Timestamp2 throws
 * ClassCastException.
 */
public class Timestamp2 implements Comparable {
	protected long time = 0;
	private boolean flagged;
    
	public Timestamp2(long newTime, boolean newFlag) {
		time = newTime;
		flagged = newFlag;
	}
	
	@Override
	public int compareTo(Object another) {
		return compareValues((Timestamp2) another);
	}
	
	// Orders by flag first (unflagged before flagged), then by time
    public int compareValues(Timestamp2 value) {
    	if (this == value) {
    		return 0; 
    	}
    	if (flagged == value.flagged) { // true == true || false == false
    		 if (time < value.time) {
    			 return -1;
    		 }
    		 else if (time > value.time) {
    			 return 1;
    		 }
    		 return 0;
    	}
    	else {
    		// Example: (5, false) sorts before (1, true), whatever the times are.
    		return flagged ? 1 : -1; // true = after, false = before
    	}
    }
}
