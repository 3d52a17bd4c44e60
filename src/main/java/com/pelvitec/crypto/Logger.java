package com.pelvitec.crypto;

import android.util.Log;

/**
 * The name under which the transport settings store logs; it is the project's {@link TaggedLogger}.
 */
public class Logger extends TaggedLogger {
	private final String tag;

	private Logger(Class<?> clazz) {
		super(clazz);
		this.tag = "Asimov::Java::" + clazz.getSimpleName();
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz);
	}

	public void debug(String message, Throwable t) {
		Log.d(tag, message, t);
	}
}
