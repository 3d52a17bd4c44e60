package com.pelvitec.asimov.update.logging;

import java.text.SimpleDateFormat;

/**
 * Thread local storage for SimpleDateFormat instances.
 */
final class DateFormatLocal extends ThreadLocal {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final Object initialValue() {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS'000' z");
	}
}
