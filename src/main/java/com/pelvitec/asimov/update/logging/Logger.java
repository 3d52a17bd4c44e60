package com.pelvitec.asimov.update.logging;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements a basic logger for Asimov.
 */
@SuppressWarnings("RawUseOfParameterizedType")
public final class Logger {

	/** The logging level. By default, log everything. */
	private static volatile int level = LogLevel.FINE_TRACE.priority;

	/** SimpleDateFormat is not thread-safe, so each thread gets its own. */
	private static final ThreadLocal<SimpleDateFormat> dateFormat = new DateFormatLocal();

	/**
	 * Contains the result of Class.getName(), for later use in formatting log
	 * messages.
	 */
	private String className;

	/** A tag that associates messages with this class. */
	private String tag;

	/**
	 * The class that owns this logger.
	 */
	@SuppressWarnings("UnusedDeclaration")
	private Class clazz;

	/**
	 * Constructs a new logger instance, binding it to the specified class.
	 * 
	 * @param clazz
	 *            The class to which this logger is bound.
	 */
	private Logger(final Class clazz) {
		this.clazz = clazz;
		this.tag = "Asimov::Java::" + this.clazz.getSimpleName();
		className = this.clazz.getName();
	}

	/**
	 * Creates new logger instance, binding it to the specified class.
	 * 
	 * @param clazz
	 *            The clazz to which this logger is bound.
	 * @return the new logger instance.
	 */
	public static Logger forClass(final Class clazz) {
		return new Logger(clazz);
	}

	/**
	 * Formats messages for the logger, prefixing them with timestamp and
	 * processing thread id.
	 * 
	 * @param message
	 *            The message to be formatted.
	 * @param level
	 *            The Asimov logging level.
	 * @return the formatted message.
	 */
	private String formatMessage(final String message, final LogLevel level) {
		StringBuilder result = new StringBuilder();
		result.append(dateFormat.get().format(new Date()));
		result.append(" ").append(Thread.currentThread().getId());
		result.append(" [").append(level.label).append("] ");
		result.append("[").append(className).append("] ");
		result.append(message);
		return result.toString();
	}

	/**
	 * Determines if error level is enabled.
	 * 
	 * @return True if error level is enabled, false otherwise.
	 */
	public static boolean isErrorEnabled() {
		return level >= LogLevel.ERROR.priority;
	}

	/**
	 * Determines if warning level is enabled.
	 * 
	 * @return True if warning level is enabled, false otherwise.
	 */
	public static boolean isWarnEnabled() {
		return level >= LogLevel.WARN.priority;
	}

	/**
	 * Determines if information level is enabled.
	 * 
	 * @return True if information level is enabled, false otherwise.
	 */
	public static boolean isInfoEnabled() {
		return level >= LogLevel.INFO.priority;
	}

	/**
	 * Determines if debugging is enabled.
	 * 
	 * @return True if debugging is enabled, false otherwise.
	 */
	public static boolean isDebugEnabled() {
		return level >= LogLevel.DEBUG.priority;
	}

	/**
	 * Determines if (verbose) tracing is enabled.
	 * 
	 * @return True if tracing is enabled, false otherwise.
	 */
	public static boolean isTraceEnabled() {
		return level >= LogLevel.TRACE.priority;
	}

	/**
	 * Forms and sends an error, to be logged at the current logging level.
	 * 
	 * @param message
	 *            The error message to be logged.
	 */
	public final void error(final String message) {
		android.util.Log.e(tag, formatMessage(message, LogLevel.ERROR));
	}

	/**
	 * Forms and sends an error, to be logged at the current logging level.
	 * 
	 * @param message
	 *            The error message to be logged.
	 * @param t
	 *            The error's exception.
	 */
	public final void error(final String message, final Throwable t) {
		android.util.Log.e(tag, formatMessage(message, LogLevel.ERROR), t);
	}

	/**
	 * Forms and sends a warning, to be logged at the current logging level.
	 * 
	 * @param message
	 *            The warning message to be logged.
	 */
	public final void warn(final String message) {
		android.util.Log.w(tag, formatMessage(message, LogLevel.WARN));
	}

	/**
	 * Forms and sends a warning, to be logged at the current logging level.
	 * 
	 * @param message
	 *            The warning message to be logged.
	 * @param t
	 *            The warning's exception.
	 */
	public final void warn(final String message, final Throwable t) {
		android.util.Log.w(tag, formatMessage(message, LogLevel.WARN), t);
	}

	/**
	 * Forms and sends an informational message, to be logged at the current
	 * logging level.
	 * 
	 * @param message
	 *            The informational message to be logged.
	 */
	public final void info(final String message) {
		android.util.Log.i(tag, formatMessage(message, LogLevel.INFO));
	}

	/**
	 * Forms and sends a debugging message, to be logged at the current logging
	 * level.
	 * 
	 * @param message
	 *            The debugging message to be logged.
	 */
	public final void debug(final String message) {
		android.util.Log.d(tag, formatMessage(message, LogLevel.DEBUG));
	}

	/**
	 * Forms and sends a (verbose) tracing message, to be logged at the current
	 * logging level.
	 * 
	 * @param message
	 *            The tracing message to be logged.
	 */
	public final void trace(final String message) {
		android.util.Log.v(tag, formatMessage(message, LogLevel.TRACE));
	}
}
