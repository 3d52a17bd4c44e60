package com.pelvitec.asimov.update.logging;

/**
 * The Asimov logging levels. A higher priority means a more verbose level: a
 * level is enabled when the logger's level is at least its priority.
 */
public enum LogLevel {
	ERROR(2, "ERROR"),
	WARN(3, "WARN"),
	INFO(4, "INFO"),
	DEBUG(5, "DEBUG"),
	TRACE(6, "TRACE"),
	FINE_TRACE(7, "FINE_TRACE");

	/** The priority of this level. */
	final int priority;

	/** The label written into each message of this level. */
	final String label;

	LogLevel(final int priority, final String label) {
		this.priority = priority;
		this.label = label;
	}
}
