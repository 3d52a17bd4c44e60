package com.pelvitec.util;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A map from int keys to values, ordered by key. It is the body of every relay message and is
 * written on the wire by ObjectSerializer.
 */
public class IntKeyedMap implements Serializable {
	private static final long serialVersionUID = 1L;

	private final TreeMap<Integer, Object> values = new TreeMap<Integer, Object>();

	public IntKeyedMap() {
	}

	public IntKeyedMap(IntKeyedMap other) {
		values.putAll(other.values);
	}

	public void put(int key, Object value) {
		values.put(key, value);
	}

	public Object get(int key) {
		return values.get(key);
	}

	public Object remove(int key) {
		return values.remove(key);
	}

	public boolean containsKey(int key) {
		return values.containsKey(key);
	}

	@SuppressWarnings("unchecked")
	public <T> T getValueObject(int key) {
		return (T) values.get(key);
	}

	public byte[] getBytes(int key) {
		return (byte[]) values.get(key);
	}

	public String getStringValue(int key) {
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}

	public String getString(int key, String defaultValue) {
		String value = getStringValue(key);
		return value == null ? defaultValue : value;
	}

	public int getInt(int key, int defaultValue) {
		Object value = values.get(key);
		return value instanceof Number ? ((Number) value).intValue() : defaultValue;
	}

	public short getShort(int key, short defaultValue) {
		Object value = values.get(key);
		return value instanceof Number ? ((Number) value).shortValue() : defaultValue;
	}

	public boolean getBoolean(int key) {
		return Boolean.TRUE.equals(values.get(key));
	}

	public List getList(int key) {
		return (List) values.get(key);
	}

	public IntKeyedMap getSparseMap(int key) {
		return (IntKeyedMap) values.get(key);
	}

	public int size() {
		return values.size();
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}

	public void clear() {
		values.clear();
	}

	/** The key at an index, in key order. */
	public int keyAt(int index) {
		int i = 0;
		for (Integer key : values.keySet()) {
			if (i++ == index) {
				return key;
			}
		}
		throw new IndexOutOfBoundsException("index " + index);
	}

	/** The value at an index, in key order. */
	public Object valueAt(int index) {
		return values.get(keyAt(index));
	}

	/** Output shape: {1: "a", 2: 5}. */
	public void appendTo(StringBuffer sb) {
		sb.append('{');
		boolean first = true;
		for (Map.Entry<Integer, Object> entry : values.entrySet()) {
			if (!first) {
				sb.append(',').append(' ');
			}
			first = false;
			sb.append(entry.getKey()).append(':').append(' ');
			CodecUtils.appendValue(entry.getValue(), sb);
		}
		sb.append('}');
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IntKeyedMap && values.equals(((IntKeyedMap) o).values);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		appendTo(sb);
		return sb.toString();
	}
}
