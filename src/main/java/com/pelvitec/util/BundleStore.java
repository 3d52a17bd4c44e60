package com.pelvitec.util;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Configuration sections by name, each an IntKeyedMap.
 */
public class BundleStore implements Serializable {
	private static final long serialVersionUID = 1L;

	private final TreeMap<String, IntKeyedMap> bundles = new TreeMap<String, IntKeyedMap>();

	/** The section of that name, created empty when it is missing. */
	public IntKeyedMap getBundle(String section) {
		IntKeyedMap bundle = bundles.get(section);
		if (bundle == null) {
			bundle = new IntKeyedMap();
			bundles.put(section, bundle);
		}
		return bundle;
	}

	public void appendTo(StringBuffer sb) {
		sb.append('{');
		boolean first = true;
		for (Map.Entry<String, IntKeyedMap> entry : bundles.entrySet()) {
			if (!first) {
				sb.append(',').append(' ');
			}
			first = false;
			sb.append(entry.getKey()).append(':').append(' ');
			entry.getValue().appendTo(sb);
		}
		sb.append('}');
	}

	/** The first key whose value differs between the two maps, or null when they are equal. */
	public static Object findDifference(IntKeyedMap a, IntKeyedMap b) {
		if (b == null) {
			return a;
		}
		for (int i = 0; i < a.size(); i++) {
			int key = a.keyAt(i);
			if (!b.containsKey(key) || !valueEquals(a.get(key), b.get(key))) {
				return key;
			}
		}
		for (int i = 0; i < b.size(); i++) {
			if (!a.containsKey(b.keyAt(i))) {
				return b.keyAt(i);
			}
		}
		return null;
	}

	private static boolean valueEquals(Object x, Object y) {
		if (x instanceof byte[] && y instanceof byte[]) {
			return java.util.Arrays.equals((byte[]) x, (byte[]) y);
		}
		return x == null ? y == null : x.equals(y);
	}
}
