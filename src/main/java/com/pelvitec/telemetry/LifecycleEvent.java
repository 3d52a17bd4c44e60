package com.pelvitec.telemetry;

/**
 * Event of a service log record (the status byte of OCEngine.reportZ7ServiceLog).
 */
public enum LifecycleEvent {
	BOOTED((byte) 1),
	STARTED((byte) 2),
	ENDED((byte) 3),
	EVENT((byte) 4),
	BATTERY((byte) 5);

	private final byte code;

	LifecycleEvent(byte code) {
		this.code = code;
	}

	public final byte getCode() {
		return code;
	}
}
