package com.pelvitec.vpnui.activity;

/**
 * Defines the certificate authority state.
 * It contains following states:
 * <ul>
 * <li>CA_INSTALLED_AND_VALID - When the CA is installed and is valid</li>
 * <li>CA_INSTALLED_AND_INVALID - When the CA is installed but currently invalid</li>
 * <li>CA_NOT_INSTALLED - When the CA is not installed on the user's device</li>
 * <li>CA_STATE_UNKNOWN - It denotes that the current state of the CA is not known yet</li>
 * </ul>
 */
public enum CaState {
	/**
	 * Reordering these constants changes their ordinal values and their order in values().
	 */
	CA_INSTALLED_AND_VALID, CA_INSTALLED_AND_INVALID, CA_NOT_INSTALLED, CA_STATE_UNKNOWN
}
