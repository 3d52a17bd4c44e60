package com.pelvitec.app;

/**
 * Keys of the provisioning RPC maps that the code names. The other provisioning keys are written
 * as literals: 1 error, 2 challenge, 3 response, 6 static key, 7 ephemeral key, 19 profile,
 * 26 msisdn, 72 token, 73 request id, 105 alias.
 */
public final class RpcKeys {

	/** 8-byte address of an endpoint that renegotiated its keys (data 3,5) */
	public static final int ENDPOINT_ADDRESS = 29;

	private RpcKeys() {
	}
}
