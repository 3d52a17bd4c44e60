// Stand-in for Google Play services' connection callbacks (obfuscated name), which no served package provides.
package com.google.android.gms.common;

/**
 * Connection callbacks of a location client: a() when connected, b() when disconnected.
 */
public interface c {
	void a();

	void b();
}
