package com.pelvitec.client.callback;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple key-value store for attributes.
 */
public final class AttributeStore {
    private Map<Object, Object> attributes = new HashMap<Object, Object>();

    @SuppressWarnings("unchecked")
    public final <T> T get(Object key) {
	return (T) attributes.get(key);
    }

    public final void put(Object key, Object value) {
	attributes.put(key, value);
    }

}
