package com.pelvitec.telemetry;

/**
 * Type of a system log record (the type byte of OCEngine.reportZ7SystemLog).
 */
public enum SystemEventType {
	CLIENT_PROFILE((byte) 1),
	CALL_STATE((byte) 2),
	LOCATION((byte) 3);

	private final byte code;

	SystemEventType(byte code) {
		this.code = code;
	}

	public final byte getCode() {
		return code;
	}
}
