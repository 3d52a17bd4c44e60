package com.pelvitec.vpnui.adapters;

/**
 * Cookie rows show tracker domains; App rows show applications.
 *
 */
public enum TrackerType {
	
	/**
	 * Cookie rows get toggle and detail listeners. App rows get none from the adapter.
	 */
	Cookie,
	App,
	
}
