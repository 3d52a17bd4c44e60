package com.pelvitec.db;

import java.util.Date;

/**
 * Timestamped status bit
 * This class is not publicly visible by other packages
 */
final class TimedStatus {
	/**
	 * Pairs a status flag with its time; toString prints the time as a Date.
	 */
	final TrafficDbQueries owner;
    public long timestamp;
    public boolean status;
    
    public TimedStatus(TrafficDbQueries owner, long timestamp, boolean status) {
    	this.owner = owner;
		this.timestamp = timestamp;
		this.status = status;
	}
    
    @Override
	public final String toString() {
		return "at: " + new Date(this.timestamp).toString() + " status: " + this.status;
	}
}
