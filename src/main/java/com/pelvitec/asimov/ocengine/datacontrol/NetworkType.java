/*
 * Network kinds with int codes; fromCode maps 0 to WIFI, 2 to ROAMING and every other value to
 * MOBILE.
 */
package com.pelvitec.asimov.ocengine.datacontrol;

public enum NetworkType {
	WIFI(0), MOBILE(1), ROAMING(2);
	private int code;
	private NetworkType(int code) {
		this.code = code;
	}
	
	public static NetworkType fromCode(int code) {
		return code == 0 ? NetworkType.WIFI : code == 2 ? NetworkType.ROAMING : NetworkType.MOBILE;
	}
	
	public final int getCode() {
		return this.code;
	}
}
