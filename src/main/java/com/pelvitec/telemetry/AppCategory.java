package com.pelvitec.telemetry;

/**
 * Category of the app a net log record belongs to. The ordinal is sent to the engine as a byte,
 * so the order must not change.
 */
public enum AppCategory {
	BACKGROUND,
	FOREGROUND
}
