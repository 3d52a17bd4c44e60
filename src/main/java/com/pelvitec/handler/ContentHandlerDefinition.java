/*
 * Base for named handler definitions whose settings are kept per key as lists of values. setValue
 * either replaces a key's whole list, when given a List, or overwrites only that list's first
 * element, and getValue reads that first slot. toBundle carries only the name, so subclasses add
 * their own entries on top of super.toBundle().
 */
package com.pelvitec.handler;

import com.pelvitec.app.ParamKeys;
import com.pelvitec.util.IntKeyedMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class ContentHandlerDefinition implements Definition {

	private String name;
	
	private Set flags = new HashSet();
	
	/**
	 * Maps each key to a List whose element 0 is the current value.
	 */
	HashMap values = new HashMap();
	
	public ContentHandlerDefinition(String name) {
		if (name == null) {
			throw new IllegalArgumentException(
					"ContentHandlerDefinition: name must not be null or empty"
					);
		}
				
		this.name = name;
	}

	public IntKeyedMap toBundle() {
		IntKeyedMap b = new IntKeyedMap();

		b.put(ParamKeys.DEFINITION_NAME, name);

		return b;
	}
	
	public final String getValue(String key) {
		List list = (List)values.get(key);
		return list != null && list.size() > 0 ? (String)(list.get(0)) : null;
	}

	public final void setValue(String key, Object value) {
		if (key == null) {
			throw new IllegalArgumentException(
					"ContentHandlerDefinition[" + name + "]: key must not be null or empty"
					);
		}
		if (value == null) {
			throw new IllegalArgumentException(
					"ContentHandlerDefinition[" + name + "]: value of [" + key + "] must not be null"
					);
		}
		// A List is stored directly, replacing any earlier list for the key; later scalar sets
		// then overwrite its first element.
		if (value instanceof List) {
			values.put(key, value);
		} else {
			List list = (List)values.get(key);
			if (list == null) {
				list = new ArrayList();
				values.put(key, list);
			}
			// Setting a scalar twice, e.g. "a" then "b", leaves the one-element list ["b"] rather
			// than appending.
			if (list.size() == 0) {
				list.add(value);
			} else {
				list.set(0, value);
			}
		}
	}
	
	public final boolean hasValue(String key) {
		// A key stored with an empty List counts as absent here, and getValue returns null for it.
		return values.containsKey(key)
			? ((List)values.get(key)).size() > 0
			: false;
	}
	
	public String toString() {
		return getClass().getSimpleName() + ":" + name + values;
	}
}
