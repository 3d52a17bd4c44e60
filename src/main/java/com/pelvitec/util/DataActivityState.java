package com.pelvitec.util;

/**
 * Each constant has its own label and int value. toString returns the label and getValue returns
 * the value, which is -1 for DAS_UNKNOWN.
 */
@SuppressWarnings("PublicInnerClass")
enum DataActivityState {
	DAS_UNKNOWN("DAS_UNKNOWN", -1),
	DAS_NONE("DAS_NONE", 0),
	DAS_IN("DAS_IN", 1),
	DAS_OUT("DAS_OUT", 2),
	DAS_INOUT("DAS_INOUT", 3),
	DAS_DORMANT("DAS_DORMANT", 4),
	DAS_CONNECTED("DAS_CONNECTED", 5);

	private int value = 0;
	private String label = null;

	/**
	 * @param aLabel a label
	 * @param aValue an int
	 */
	DataActivityState(String aLabel, int aValue) {
		label = new String(aLabel);
		value = aValue;
	}

	/**
	 * @return an int
	 */
	public final int getValue() {
		return value;
	}

	/**
	 * @return a String
	 */
	@Override
	public final String toString() {
		return label;
	}
}
