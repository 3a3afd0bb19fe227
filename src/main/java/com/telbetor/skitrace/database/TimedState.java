/*
 * Holds a long and a boolean flag under several names: getId, setId and getLocalId all read or
 * write time, while isGlobal, isRemote and setGlobal use the flag and isLocal negates it.
 */
package com.telbetor.skitrace.database;

public class TimedState {
	protected long time = 0;
	private boolean flagged;
	
	public synchronized long getTime() {
		return time;
	}
	public synchronized void setTime(final long newTime) {
		time = newTime;
	}
	
	public void setFlagged(boolean value) {
		flagged = value;
	}
	public boolean isFlagged() {
		return flagged;
	}

	// The time is the row id, and the flag marks a row of the global database.
	public long getId() {
		return getTime();
	}
	public void setId(long id) {
		setTime(id);
	}
	public long getLocalId() {
		return getTime();
	}
	public boolean isGlobal() {
		return flagged;
	}
	public void setGlobal(boolean value) {
		flagged = value;
	}
	public boolean isRemote() {
		return flagged;
	}
	public boolean isLocal() {
		return !flagged;
	}
	public Timestamp2 getKey() {
		return toTimestamp();
	}
	
	public Timestamp2 toTimestamp() {
		
		// Copies both fields into a new Timestamp2, which sorts unflagged before flagged and then
		// by time.
		return new Timestamp2(time, flagged);
	}
}
