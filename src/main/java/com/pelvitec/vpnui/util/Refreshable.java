/*
 * Single-method contract for objects that can be told to refresh.
 */
package com.pelvitec.vpnui.util;

public interface Refreshable {

	public void refresh();
	
}
