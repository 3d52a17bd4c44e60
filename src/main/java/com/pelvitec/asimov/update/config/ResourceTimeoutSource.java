package com.pelvitec.asimov.update.config;

import android.content.Context;
import android.content.res.Resources;

import com.pelvitec.oc.R;

/**
 * Implementation of a read-only configuration source derived from the static
 * Android resource set (cannot be modified at runtime).
 */
final class ResourceTimeoutSource implements TimeoutSource {

	/**
	 * A reference to the Android resource set from which the configuration
	 * values are loaded.
	 */
	private Resources resources;

	/**
	 * Constructs a new timeout source, using the specified Android context
	 * (from which the configuration values will be accessed).
	 * 
	 * @param context
	 *            The Android context.
	 */
	ResourceTimeoutSource(final Context context) {
		resources = context.getResources();
	}

	/**
	 * The SMS push capability cannot be configured via resource set.
	 * 
	 * @return Always returns false.
	 */
	@Override
	public final boolean isSmsPushEnabled() {
		return false;
	}

	/**
	 * Returns the data activity timeout, as configured by the Android resource
	 * set.
	 * 
	 * @return The data activity timeout.
	 */
	@Override
	public final long getDataActivityTimeoutMinutes() {
		return resources.getInteger(R.integer.installer_data_activity_timeout_min);
	}

	/**
	 * Returns the polling interval, as configured by the Android resource set.
	 * 
	 * @return The polling interval.
	 */
	@Override
	public final long getPollIntervalMinutes() {
		return resources.getInteger(R.integer.installer_upgrade_interval_min);
	}

	/**
	 * Returns the polling URI, as configured by the Android resource set.
	 * 
	 * @return The polling URI.
	 */
	@Override
	public final String getUpgradeUrl() {
		return resources.getString(R.string.installer_upgrade_url);
	}

	@Override
	public final boolean isPollingEnabled() {
		return resources.getInteger(R.integer.installer_is_polling_enabled) != 0;
	}

	@Override
	public final boolean isUpgradeInRoaming() {
		return resources.getInteger(R.integer.installer_upgrade_in_roaming) != 0;
	}

	@Override
	public final void addListener(ConfigListener config) {
		// nothing to do, values not mutable
	}
}
