/*
 * Reports whether an object is paused and whether it is active.
 */
package com.pelvitec.io;

public interface Pausable {

	boolean isPaused();

	boolean isActive();
}
