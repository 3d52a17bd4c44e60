/*
 * Receives tick callbacks; ProvisioningHandler passes its transport to scheduleTick as one.
 */
package com.pelvitec.io;

public interface TickListener {
	public abstract void onTick(long delta);
}
