package com.pelvitec.asimov.update.config;

/**
 * Defines interface for accessing updater settings.
 */
public interface TimeoutSource {

	/**
	 * Determines whether SMS push messages are being used.
	 * 
	 * @return True if SMS push is being used, false otherwise.
	 */
	boolean isSmsPushEnabled();

	/**
	 * @return The period (in minutes) since the last data activity before the
	 *         client can assume the connection is closed.
	 */
	long getDataActivityTimeoutMinutes();

	/**
	 * @return The interval (in minutes) used for polling.
	 */
	long getPollIntervalMinutes();

	/**
	 * @return The URI used for polling.
	 */
	String getUpgradeUrl();

	/**
	 * Returns true if upgrade polling is enabled.
	 * 
	 * @return true if polling is enabled, false otherwise.
	 */
	boolean isPollingEnabled();

	/**
	 * Returns true if we should initiate poll when in roaming.
	 * 
	 * @return true if we should initiate poll when in roaming, false otherwise.
	 */
	boolean isUpgradeInRoaming();

	/**
	 * Adds listener.
	 * 
	 * @param config
	 *            listener
	 */
	void addListener(ConfigListener config);
}
