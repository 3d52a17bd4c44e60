/*
 * Derives a device-idle state and a connection-idle state from five on/off inputs given to
 * updateIdleStatus. Idle is ON only when inputs 0 to 3 are all OFF, and connection idle also needs
 * input 4 to be ON. Type 99 with false forces both states OFF. Updates are serialized by the
 * method lock, while the volatile states are read without it.
 */
package com.pelvitec.db;

import com.pelvitec.crypto.TaggedLogger;

public class IdleTracker {
	private final TaggedLogger	log	= TaggedLogger.getInstance(IdleTracker.class);

	private TriState[]		statuses;
	private volatile TriState	idleStatus;
	private volatile TriState	connIdleStatus;

	public static PowerEvent newEventLog(long time) {
		PowerEvent eventlog;

		eventlog = new PowerEvent();
		eventlog.timestamp = time;
		eventlog.event = 99;
		eventlog.status = 0;
		eventlog.idle = TriState.OFF;
		eventlog.connIdle = TriState.OFF;

		return eventlog;
	}

	public IdleTracker() {
		statuses = new TriState[5];
		for (int i = 0; i < 5; i++) {
			statuses[i] = TriState.UNKNOWN;
		}
		idleStatus = TriState.UNKNOWN;
		connIdleStatus = TriState.UNKNOWN;
	}

	public final TriState getIdleStatus() {
		return idleStatus;
	}

	public final synchronized boolean updateIdleStatus(int type, boolean status) {
		if (type >= 0 && type < 5) {
			// Repeating a slot's current value returns false and recomputes nothing; a slot that
			// is still UNKNOWN always counts as a change.
			boolean noChanged = (statuses[type] == TriState.ON && status) || (statuses[type] == TriState.OFF && (!status));
			if (!noChanged) {
				statuses[type] = status ? TriState.ON : TriState.OFF;
			} else {
				return false;
			}
			boolean idleStatusUnknown = false;
			for (int i = 0; i < 4; ++i) {
				if (TriState.UNKNOWN == statuses[i]) {
					idleStatusUnknown = true;
					break;
				}
			}
			if (idleStatusUnknown) {
				idleStatus = TriState.UNKNOWN;
			} else {
				boolean screenOff = true;
				for (int i = 0; i < 4; ++i) {
					screenOff &= TriState.OFF == statuses[i];
				}
				idleStatus = screenOff ? TriState.ON : TriState.OFF;
			}
			// Example: slots 0 to 3 all OFF with slot 4 still UNKNOWN give idle ON and connection
			// idle UNKNOWN.
			if (TriState.UNKNOWN == idleStatus || TriState.UNKNOWN == statuses[4]) {
				connIdleStatus = TriState.UNKNOWN;
			} else {
				connIdleStatus = TriState.ON == idleStatus && TriState.ON == statuses[4] ? TriState.ON : TriState.OFF;
			}
		} else if (type == 99) {
			// type 99 reports the device power state
			if (status == false) {
				// The statuses array is left as it is, so the next update of types 0 to 4
				// recomputes both states and replaces this OFF. Status true changes nothing here
				// but still returns true.
				this.idleStatus = TriState.OFF;
				this.connIdleStatus = TriState.OFF;
				if (TaggedLogger.isInfoEnabled()) {
					log.info("updateIdleStatus: device shut down");
				}
			}
		} else {
			if (TaggedLogger.isErrorEnabled()) {
				log.error("updateIdleStatus unsupported idle type: " + type + " status: " + status);
			}
			return false;
		}
		return true;
	}

	public final TriState getConnIdleStatus() {
		return connIdleStatus;
	}
}
