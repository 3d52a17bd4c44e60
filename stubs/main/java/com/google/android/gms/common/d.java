// Stand-in for Google Play services' connection-failed listener (obfuscated name), which no served package provides.
package com.google.android.gms.common;

/**
 * Told when a location client could not connect.
 */
public interface d {
	void a(a_2 result);
}
