package com.pelvitec.asimov.update.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Stores a single pending URI in a shared preference instance.
 */

public final class PendingUriStore implements Holder {

	/**
	 * Application context.
	 */

	private Context context;

	/**
	 * Preference key for the pending Uri.
	 */

	private static final String DOWNLOADER_WAITING_DATA = "dowloader_waiting_data";

	/**
	 * Default value returned when no Uri is stored under
	 * {@link #DOWNLOADER_WAITING_DATA}.
	 */

	private static final String INCORRECT_DATA = "IncorrectData";

	/**
	 * Preference file name.
	 */

	private static final String DOWNLOADER_STORAGE_PREFERENCES = "downloader_storage_preferences";

	/**
	 * Creates a new instance.
	 * 
	 * @param context
	 *            Application context.
	 */

	public PendingUriStore(Context context) {
		this.context = context;
	}

	/**
	 * @return The preferences holding the Uri.
	 */

	private SharedPreferences preferences() {
		return context.getSharedPreferences(DOWNLOADER_STORAGE_PREFERENCES, Context.MODE_PRIVATE);
	}

	@Override
	public final void set(Object value) {
		Uri uri = (Uri) value;
		preferences().edit().putString(DOWNLOADER_WAITING_DATA, uri.toString()).commit();
	}

	@Override
	public final boolean hasValue() {
		IntentFilter sFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
		Intent sticky = context.registerReceiver(null, sFilter);

		return sticky == null;
	}

	@Override
	public final boolean isStale() {
		return preferences().getString(DOWNLOADER_WAITING_DATA, null) != null;
	}

	@Override
	public final Object get() {
		Uri retVal = Uri.parse(preferences().getString(DOWNLOADER_WAITING_DATA, INCORRECT_DATA));
		preferences().edit().remove(DOWNLOADER_WAITING_DATA).commit();
		return retVal;
	}
}
