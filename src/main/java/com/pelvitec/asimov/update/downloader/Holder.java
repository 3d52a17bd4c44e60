/*
 * Describes a holder for one value that can be absent or stale.
 */
package com.pelvitec.asimov.update.downloader;

public interface Holder<T> {

	boolean hasValue();
	T get();
	void set(T aValue);
	boolean isStale();
}
