/*
 * Lets the hosting activity hear about block toggles and tell PerAppBlockFragment when to reload.
 */
package com.pelvitec.vpnui.views;

public interface BlockChangeListener {
	public void onBlockChanged();
	public boolean hasChanges();
	public void reloadData();
}
