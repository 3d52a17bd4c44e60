/*
 * Base transport connection supplying an atomically incremented short sequence.
 */
package com.pelvitec.io;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class IdGenerator implements TransportConnection {
	
	private AtomicInteger counter = new AtomicInteger();

	public final short getProtocolVersion() {
		int id;
		int next;
		do {
			id = counter.get();
			next = id + 1;
			// Wraps from 32767 to -32768 so the counter always fits a short; the compare-and-set
			// retries if another thread moved it first. From 0 the first call returns 1.
			if (next > Short.MAX_VALUE) {
				next = Short.MIN_VALUE;
			}
		} while (!counter.compareAndSet(id, next));
		return (short)next;
	}
}
