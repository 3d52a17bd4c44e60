/*
 * Reads string entries from a BundleStore by section name and int key, returning null when that
 * section has no bundle.
 */
package com.pelvitec.handler;

import com.pelvitec.util.BundleStore;
import com.pelvitec.util.IntKeyedMap;

public final class ConfigReader {
	private BundleStore store;
	
	public ConfigReader() {
		this(new BundleStore());
	}
	
	public ConfigReader(BundleStore store) {
		this.store = store;
	}
	
	public final String getEntry(String section, int paramKey) {
		IntKeyedMap b = store.getBundle(section);
		return b == null ? null : b.getStringValue(paramKey);
	}
}
