package com.pelvitec.app;

import com.pelvitec.io.PacketAddress;

/**
 * Keys of the service message maps (poll service 288, configuration service 297, definitions).
 * RECIPIENT carries the ServiceError of a reply, under the same key 1 as in provisioning.
 */
public final class ParamKeys {

	public static final int RECIPIENT = 1;

	public static final int STATUS = 301;
	public static final int REQUEST_ID = 302;
	public static final int POLL_ID = 303;
	public static final int SUBSCRIPTION_IDS = 304;
	public static final int HIERARCHICAL_URL = 305;
	public static final int BEARER = 306;
	public static final int TIMESTAMP = 307;
	public static final int TTL = 308;
	public static final int INTERVAL = 309;
	public static final int EVENTS = 310;
	public static final int LIFETIME = 311;
	public static final int FLAGS = 312;
	public static final int TEMP_POLL = 313;
	public static final int PROTOCOL = 314;
	public static final int APP_ID = 315;
	public static final int MIME_TYPE = 316;
	public static final int BODY = 317;
	public static final int COOKIE = 318;
	public static final int DELAYED_RESPONSE = 319;
	public static final int CS_POLL_TIMEOUT = 320;
	public static final int CERT_HASH = 321;
	public static final int REQUEST_FLAG = 322;
	public static final int DEFINITIONS = 323;
	public static final int DEFINITION_NAME = 324;
	public static final int TOKEN_SECRET = 325;
	public static final int SECRET_ID = 326;
	public static final int CLIENT_SECRET = 327;
	public static final int OFFSET = 328;
	public static final int MAX_SIZE = 329;
	public static final int CONFIG_STORE = 330;
	public static final int SESSION_DATA = 331;
	public static final int SESSION_NAME = 332;
	public static final int SEQUENCE_NUMBER = 333;
	public static final int CONFIG_DATA = 334;
	public static final int SCHEMA_VERSION = 335;
	public static final int SCHEMA_DATA = 336;
	public static final int RECONNECT_FLAG = 337;
	public static final int FULL_RESYNC_STATUS = 338;

	/** host ids below this one are the relay's own services (1 directory, 17 poll, 19 configuration) */
	public static final long RELAY_HOST_LIMIT = 0x10000L;

	private ParamKeys() {
	}

	/**
	 * True for the relay and its services, whose keys are the relay's. No address (null) means
	 * the relay.
	 */
	public static boolean isRelayAddress(PacketAddress address) {
		return address == null || address.getValue() < RELAY_HOST_LIMIT;
	}
}
