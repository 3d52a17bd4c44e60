package com.pelvitec.telemetry;

/**
 * Kind of package change heard from the package manager broadcasts. The ordinal is sent to the
 * engine, so the order must not change.
 */
public enum PackageChange {
	UNKNOWN,
	ADDED,
	REMOVED,
	REPLACED
}
