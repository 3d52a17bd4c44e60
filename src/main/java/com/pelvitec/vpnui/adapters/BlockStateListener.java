package com.pelvitec.vpnui.adapters;

/**
 * Called after a block toggle, even when the service call failed and the state was restored.
 */
public interface BlockStateListener {
	
	/**
	 * Will be called upon block state changes
	 */
	public void onChanged();
	
}
