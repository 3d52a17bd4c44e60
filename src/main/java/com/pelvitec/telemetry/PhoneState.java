package com.pelvitec.telemetry;

/**
 * Service state of the phone as sent to the engine. The ordinals follow the platform's
 * ServiceState values (in service 0, out of service 1, emergency only 2, power off 3), so the
 * order must not change.
 */
public enum PhoneState {
	STATE_IN_SERVICE,
	STATE_OUT_OF_SERVICE,
	STATE_EMERGENCY_ONLY,
	STATE_POWER_OFF
}
