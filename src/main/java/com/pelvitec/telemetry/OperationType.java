package com.pelvitec.telemetry;

/**
 * Operation a relay frame is reported as in the net log. The first six follow the frame opcodes
 * (0 data, 1 ack, 2 nack, 3 ping, 4 pack, 5 status). The ordinal is sent to the engine as a
 * byte, so the order must not change.
 */
public enum OperationType {
	OP_Z7_DATA,
	OP_Z7_ACK,
	OP_Z7_NACK,
	OP_Z7_PING,
	OP_Z7_PACK,
	OP_Z7_STATUS,
	OP_Z7_KEEPALIVE,
	OP_Z7_CONNECTION_TEARDOWN,
	OP_Z7_START_POLL_CMD,
	OP_Z7_STOP_POLL_CMD,
	OP_Z7_INVALIDATION_DATA,
	OP_Z7_GET_CACHED_DATA,
	OP_Z7_MIXED_LIST,
	OP_Z7_SET_CLUMPING,
	OP_Z7_FLUSH_CLUMPING,
	OP_Z7_GENERATE_CERT_KEY,
	OP_Z7_REPORT,
	OP_Z7_POLICY_GET,
	OP_Z7_POLICY_UPDATE,
	OP_Z7_FIREWALL_POLICY_GET,
	OP_Z7_FIREWALL_POLICY_UPDATE,
	OP_Z7_UNKNOWN
}
