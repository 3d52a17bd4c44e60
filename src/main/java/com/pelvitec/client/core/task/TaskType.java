/*
 * Kinds of queued task, each with two flags: allowRadioUp, which also makes a type singleton in
 * task equality, and ackRequired, which decides whether delivery waits for an acknowledgement; all
 * types share a retryLimit of 3.
 */
package com.pelvitec.client.core.task;

public enum TaskType {
	
	GET_FIREWALL_POLICY(true, true),
	GET_CACHE_DATA,
	START_POLL,
	STOP_POLL,
	UPDATE_PROFILE(true, false),
	SCHEDULED_UPGRADE_CHECK(true, false),
	GET_CONFIGURATION(true, true),
	GET_AUTH_TOKEN(true, true),
	OPEN_CONNECTION(true, true);
	
	final boolean allowRadioUp;
	private final boolean ackRequired;;
	final int retryLimit;
	
	private TaskType() {
		this(false, true);
	}	
	
	private TaskType(boolean allowRadioUp, boolean ackRequired) {
		this.allowRadioUp = allowRadioUp;
		this.ackRequired = ackRequired;
		retryLimit = 3;
	}

	public final boolean isAckRequired() {
		return ackRequired;
	}

	/**
	 * @return the allowRadioUp
	 */
	public final boolean isAllowRadioUp() {
		return allowRadioUp;
	}
}
