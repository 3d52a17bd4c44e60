package com.pelvitec.asimov.update.config;

import android.content.Context;

/**
 * Factory for the upgrade settings.
 */
public final class UpgradeSettings {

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
