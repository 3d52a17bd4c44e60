package com.pelvitec.asimov.ocengine.receivers;

/**
 * Each constant carries its own byte code and lowercase label. Because the codes are written out,
 * reordering constants does not change getValue(). The codes currently run 0 to 27 with no gaps or
 * repeats.
 */
public enum NetworkType {
	IF_UNKNOWN					((byte) 0, "unknown")
	, IF_MOBILE 				((byte) 1, "mobile") 
	, IF_WIFI					((byte) 2, "wifi")
	, IF_SMS					((byte) 3, "sms")

	// Mobile networks
	, MOBILE_NETWORK_UNKNOWN	((byte) 4, "mobile_unknown")			/**< Unknown or not connected. */
	, MOBILE_NETWORK_GPRS		((byte) 5, "gprs")						/**< General packet radio service (2.5G). */
	, MOBILE_NETWORK_EDGE		((byte) 6, "edge")						/**< EDGE (2.75G). */
	, MOBILE_NETWORK_UMTS		((byte) 7, "umts")						/**< Universal mobile telecommunication system (3G). */
	, MOBILE_NETWORK_HSDPA		((byte) 8, "hsdpa")					/**< High-speed download packet access. */
	, MOBILE_NETWORK_HSUPA		((byte) 9, "hsupa")					/**< High-speed upload packet access. */
	, MOBILE_NETWORK_HSPA		((byte) 10, "hspa")					/**< General high-speed packet access. */
	, MOBILE_NETWORK_CDMA		((byte) 11, "cdma")					/**< CDMA2000 (1xRTT). */
	, MOBILE_NETWORK_EVDO_0   	((byte) 12, "evdo_0")	  	 			/**< CDMA2000 (1xEV-DO). */
	, MOBILE_NETWORK_EVDO_A 	((byte) 13, "evdo_a")	 				/**< CDMA2000 (1xEV-DO rel A). */
	, MOBILE_NETWORK_EVDO_B		((byte) 14, "evdo_b")
	, MOBILE_NETWORK_1xRTT		((byte) 15, "1xrtt")
	
	, IF_WIMAX					((byte) 16, "wimax")

	, MOBILE_NETWORK_LTE		((byte) 17, "lte")
	, MOBILE_NETWORK_EHRPD		((byte) 18, "ehrpd")
	, MOBILE_NETWORK_HSPAP		((byte) 19, "hspap")
	, MOBILE_NETWORK_IDEN		((byte) 20, "iden")
	
	, IF_BLUETOOTH				((byte) 21, "bluetooth")
	, IF_DUMMY					((byte) 22, "dummy")
	, IF_ETHERNET				((byte) 23, "ethernet")
	, IF_MOBILE_DUN				((byte) 24, "mobile_dun")
	, IF_MOBILE_HIPRI			((byte) 25, "mobile_hipri")
	, IF_MOBILE_MMS				((byte) 26, "mobile_mms")
	, IF_MOBILE_SUPL			((byte) 27, "mobile_supl");
		
	private final byte value;
	/**
	 * getName() returns this label, while Enum.name() still returns the identifier; for example,
	 * MOBILE_NETWORK_EVDO_0 gives "evdo_0" and "MOBILE_NETWORK_EVDO_0".
	 */
	private final String name;

	private NetworkType(byte value, String name) {
		this.value = value;
		this.name = name;
	}
	
	public final byte getValue() {
		return value;
	}
	
	public final String getName() {
		return name;
	}
}
