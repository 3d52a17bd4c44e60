package com.pelvitec.asimov.update.config;

import android.content.Context;

/**
 * Factory for the upgrade settings.
 */
public final class UpgradeSettings {

	/** The settings of this process, created on first use. */
	private static TimeoutSource instance;

	/**
	 * Returns the configuration source of this process, creating it on first
	 * use.
	 * 
	 * @param context
	 *            Android context.
	 * @return the configuration source.
	 */
	public static synchronized TimeoutSource getInstance(final Context context) {
		if (instance == null) {
			instance = create(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Creates new configuration source.
	 * 
	 * @param context
	 *            Android context.
	 * @return the configuration source.
	 */
	public static TimeoutSource create(final Context context) {
		return new CachedConfig(
				new PreferenceConfig(context, new ResourceTimeoutSource(
						context)));
	}
}
