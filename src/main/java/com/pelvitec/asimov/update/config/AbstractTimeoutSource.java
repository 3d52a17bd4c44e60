/*
 * Base for sources that keep ConfigListener registrations in a copy-on-write list, so listeners
 * can be added while it is being iterated.
 */
package com.pelvitec.asimov.update.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractTimeoutSource implements TimeoutSource {
	/**
	 * Listeners that are interested in configuration change events.
	 */
	List<ConfigListener> listeners = new CopyOnWriteArrayList<ConfigListener>();

	@Override
	public final void addListener(final ConfigListener config) {
		listeners.add(config);
	}
}
