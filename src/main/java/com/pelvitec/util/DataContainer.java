package com.pelvitec.util;

/**
 * A message that keeps its values in an IntKeyedMap.
 */
public class DataContainer {
	protected IntKeyedMap data;

	public DataContainer() {
		this(new IntKeyedMap());
	}

	public DataContainer(IntKeyedMap data) {
		this.data = data;
	}
}
