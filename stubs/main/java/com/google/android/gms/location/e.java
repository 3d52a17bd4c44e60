// Stand-in for Google Play services' location listener (obfuscated name), which no served package provides.
package com.google.android.gms.location;

/**
 * Told when the location changed; the new location is read from the client.
 */
public interface e {
	void c();
}
