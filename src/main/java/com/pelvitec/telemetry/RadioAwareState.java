package com.pelvitec.telemetry;

/**
 * Whether a send happened while the radio was already up. The ordinal is sent as the
 * "radio aware" byte, so the order must not change.
 */
public enum RadioAwareState {
	RADIO_AWARE_UNKNOWN,
	NOT_RADIO_AWARE,
	RADIO_AWARE_RADIO_UP
}
