package com.pelvitec.crypto;

import android.util.Log;

import java.util.Date;

/**
 * The project's logger: one instance per class, one level for the whole process, written to
 * android.util.Log with the class's simple name in the tag.
 */
public class TaggedLogger {
	public static final int FATAL = 1;
	public static final int ERROR = 2;
	public static final int WARN = 3;
	public static final int INFO = 4;
	public static final int DEBUG = 5;
	public static final int TRACE = 6;
	public static final int FINE_TRACE = 7;

	/** The logging level. By default, log everything. */
	private static volatile int level = FINE_TRACE;

	private static final ThreadLocal<ZoneAwareDateFormat> dateFormat = new ThreadLocal<ZoneAwareDateFormat>() {
		@Override
		protected ZoneAwareDateFormat initialValue() {
			return new ZoneAwareDateFormat("yyyy/MM/dd HH:mm:ss.SSS z");
		}
	};

	private final String tag;

	protected TaggedLogger(Class<?> clazz) {
		this.tag = "Asimov::Java::" + clazz.getSimpleName();
	}

	public static TaggedLogger getInstance(Class<?> clazz) {
		return new TaggedLogger(clazz);
	}

	public static void setLevel(int newLevel) {
		level = newLevel;
	}

	public static boolean isFatalEnabled() {
		return level >= FATAL;
	}

	public static boolean isErrorEnabled() {
		return level >= ERROR;
	}

	public static boolean isWarnEnabled() {
		return level >= WARN;
	}

	public static boolean isInfoEnabled() {
		return level >= INFO;
	}

	public static boolean isDebugEnabled() {
		return level >= DEBUG;
	}

	public static boolean isTraceEnabled() {
		return level >= TRACE;
	}

	public static boolean isVerbose() {
		return level >= TRACE;
	}

	public static boolean isFineTraceEnabled() {
		return level >= FINE_TRACE;
	}

	private String format(String label, String message) {
		return dateFormat.get().formatDate(new Date()) + " " + Thread.currentThread().getId()
				+ " [" + label + "] " + message;
	}

	public void error(String message) {
		Log.e(tag, format("ERROR", message));
	}

	public void error(String message, Throwable t) {
		Log.e(tag, format("ERROR", message), t);
	}

	public void errorWithThrowable(String message, Throwable t) {
		error(message, t);
	}

	public void errorWithException(String message, Exception e) {
		error(message, e);
	}

	public void errorFromThrowable(Throwable t) {
		error(String.valueOf(t), t);
	}

	public void warn(String message) {
		Log.w(tag, format("WARN", message));
	}

	public void warn(String message, Throwable t) {
		Log.w(tag, format("WARN", message), t);
	}

	public void warnWithThrowable(String message, Throwable t) {
		warn(message, t);
	}

	public void info(String message) {
		Log.i(tag, format("INFO", message));
	}

	public void infoWithThrowable(String message, Throwable t) {
		Log.i(tag, format("INFO", message), t);
	}

	public void debug(String message) {
		Log.d(tag, format("DEBUG", message));
	}

	public void debugWithException(String message, Exception e) {
		Log.d(tag, format("DEBUG", message), e);
	}

	public void trace(String message) {
		Log.v(tag, format("TRACE", message));
	}

	public void traceWithException(String message, Exception e) {
		Log.v(tag, format("TRACE", message), e);
	}

	public void verbose(String message) {
		Log.v(tag, format("VERBOSE", message));
	}

	public void fineTrace(String message) {
		Log.v(tag, format("FINETRACE", message));
	}
}
