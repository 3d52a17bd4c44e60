package com.pelvitec.asimov.update.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences-based timeout source, falling back to the wrapped source.
 */
final class PreferenceConfig extends AbstractTimeoutSource implements ConfigListener {
	/**
	 * The android context used to access SharedPreferences.
	 */
	private Context context;
	/**
	 * The source used for values missing from the preferences.
	 */
	private TimeoutSource source;

	/**
	 * Constructs a new preferences-based timeout source.
	 * 
	 * @param context
	 *            The android context used to access the SharedPreferences.
	 * @param source
	 *            The source providing default values.
	 */
	public PreferenceConfig(final Context context, final TimeoutSource source) {
		this.context = context;
		this.source = source;
		this.source.addListener(this);
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("oc.config.updater", Context.MODE_PRIVATE);
	}

	@Override
	public final long getPollIntervalMinutes() {
		return prefs().getLong("polling_interval", source.getPollIntervalMinutes());
	}

	@Override
	public final String getUpgradeUrl() {
		return prefs().getString("polling_uri", source.getUpgradeUrl());
	}

	@Override
	public final boolean isSmsPushEnabled() {
		return prefs().getBoolean("is_sms_push_enabled", source.isSmsPushEnabled());
	}

	@Override
	public final long getDataActivityTimeoutMinutes() {
		return prefs().getLong("data_activity_timeout", source.getDataActivityTimeoutMinutes());
	}

	@Override
	public final boolean isPollingEnabled() {
		return prefs().getBoolean("is_polling_enabled", source.isPollingEnabled());
	}

	@Override
	public final boolean isUpgradeInRoaming() {
		return prefs().getBoolean("is_upgrade_in_roaming", source.isUpgradeInRoaming());
	}
}
