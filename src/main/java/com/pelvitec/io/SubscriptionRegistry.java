/*
 * Remembers short ids already seen, with a deadline set at construction.
 */
package com.pelvitec.io;

import com.pelvitec.util.IntKeyedMap;

final class SubscriptionRegistry {

	private IntKeyedMap params = new IntKeyedMap();
	
	long deadline; 
	
	public SubscriptionRegistry(long deadline) {
		this.deadline = deadline;
	}
	
	public final boolean contains(short id) {
		return params.containsKey(id);
	}
	
	public final void add(short id) {
		// the registry is cleared once it grows past 1000 entries
		if (params.size() > 1000) { 
			params.clear();
		}
		params.put(id, Boolean.TRUE);
	}
}
