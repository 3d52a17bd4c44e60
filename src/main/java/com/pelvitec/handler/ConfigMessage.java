/*
 * Configuration message map: a message built with no arguments is marked as a request, but one
 * built from an existing bundle is not. Its config store is read back through a ConfigReader.
 */
package com.pelvitec.handler;

import com.pelvitec.app.ParamKeys;
import com.pelvitec.util.BundleStore;
import com.pelvitec.util.IntKeyedMap;

public final class ConfigMessage extends MessageBase {

	public ConfigMessage() {
		super();
		put(ParamKeys.REQUEST_FLAG, new Boolean(true));
	}

	public ConfigMessage(IntKeyedMap bundle) {
		super(bundle);
	}
	
	public final ConfigReader toHashMap() {
		Object bs = get(ParamKeys.CONFIG_STORE);
		// Anything under CONFIG_STORE that is not a BundleStore, including a missing entry, yields
		// null rather than a reader.
		BundleStore store = (bs instanceof BundleStore) ? (BundleStore)bs : null;
		return store == null ? null : new ConfigReader(store);
	}
}
