/*
 * Mutable holder of a label, type and level; label starts null.
 */
package com.pelvitec.util;

@SuppressWarnings({"ClassTooDeepInInheritanceTree", "WeakerAccess", "WeakerAccess"})
final class NetworkRecord {
	NetworkRecord() {
		super();

		label = null;
	}

	String label;

	int type;

	int level;
}
