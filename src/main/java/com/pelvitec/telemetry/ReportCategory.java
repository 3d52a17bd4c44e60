package com.pelvitec.telemetry;

/**
 * Category of a service log record (the type byte of OCEngine.reportZ7ServiceLog).
 */
public enum ReportCategory {
	OS((byte) 1),
	PROXY((byte) 2),
	CONNECTION((byte) 3),
	OPTIMIZATION((byte) 4);

	private final byte code;

	ReportCategory(byte code) {
		this.code = code;
	}

	public final byte getCode() {
		return code;
	}
}
