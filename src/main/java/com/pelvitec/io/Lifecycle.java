/*
 * Start, stop and reset operations for a component.
 */
package com.pelvitec.io;

public interface Lifecycle {

	void start();
	
	void stop();
	
	void reset();
}
