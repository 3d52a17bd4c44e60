package com.pelvitec.util;

/**
 * The result of a send or of handling a message.
 */
public enum Done {
	OK,
	FAILED,
	REJECTED,
	NOT_HANDLED,
	NOT_SUPPORTED,
	READ_FAILED;

	/** The result as the engine's int code: 0 for OK, above 0 for each failure. */
	public int stop() {
		return ordinal();
	}

	public static boolean isSuccessful(Done done) {
		return done == OK;
	}

	public static boolean isFailed(Done done) {
		return done != OK;
	}
}
