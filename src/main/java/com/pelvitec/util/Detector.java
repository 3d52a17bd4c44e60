package com.pelvitec.util;

/**
 * A single check run by {@link EnvironmentChecker}.
 */
interface Detector
{
	/**
	 * Returning true ends EnvironmentChecker.check() immediately with true.
	 */
	boolean check();
}
