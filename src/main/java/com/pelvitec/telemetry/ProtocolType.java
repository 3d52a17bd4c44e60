package com.pelvitec.telemetry;

/**
 * Protocol of a relay connection as reported in the net log. The ordinal is sent to the engine
 * as a byte, so the order must not change.
 */
public enum ProtocolType {
	PROT_UNKNOWN,
	PROT_7TP,
	PROT_TCP4,
	PROT_TCP6
}
