/*
 * The ordinal order UNKNOWN 0, OFF 1, ON 2 is what gets stored in database columns.
 */
package com.pelvitec.db;

public enum TriState {
	UNKNOWN, OFF, ON,
}
