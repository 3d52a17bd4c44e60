package com.pelvitec.asimov.update.poll;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;

import com.pelvitec.asimov.update.config.TimeoutSource;
import com.pelvitec.asimov.update.config.UpgradeSettings;
import com.pelvitec.asimov.update.downloader.DownloaderService;
import com.pelvitec.asimov.update.downloader.roaming.SystemRoamingChecker;
import com.pelvitec.asimov.update.logging.Logger;
import com.pelvitec.asimov.update.wakelock.WakeLockedIntentService;
import com.pelvitec.oc.R;

public class PollingUpgradeCheckService extends WakeLockedIntentService {
	private static final Logger LOG = Logger.forClass(PollingUpgradeCheckService.class);

	/** the name of the SharedPreferences */
	private static final String PREFS_NAME = "installer.upgrade_check";
	/** the key used to save and get the download URL */
	private static final String UPDATE_URL_KEY = "installer_update_url";
	/** the key used to save and set the upgrade check pending state */
	private static final String CHECK_PENDING_KEY = "upgrade_check_pending";
	/** the ACTION for the TIMER Intent */
	private static final String TIMER_ACTION = "com.pelvitec.asimov.installer.TIMER";
	/** the ACTION for download started Intent used to trigger the download */
	private static final String DOWNLOAD_ACTION = "com.pelvitec.asimov.DOWNLOAD_PACKAGE";
	/** the ACTION received when the download finished (success or failure) */
	private static final String DOWNLOAD_FINISHED_ACTION = "com.pelvitec.asimov.installer.DOWNLOAD_FINISHED";
	/** the ACTION received when the update url has changed */
	static final String UPDATE_URL_CHANGED_ACTION = "com.pelvitec.asimov.UPDATE_URL_CHANGED";
	/** the id of the intent for the PendingIntent used in the alarm */
	private static final int TIMER_INTENT_ID = 1;

	public PollingUpgradeCheckService() {
		super("UpgradeCheckService");
	}

	private void scheduleNextCheck(long pollIntervalMillis) {
		if (pollIntervalMillis > 0) {
			Intent intent = new Intent(TIMER_ACTION, null, this, PollingUpgradeCheckService.class);
			if (Logger.isDebugEnabled()) {
				LOG.debug("schedule " + intent + " after " + pollIntervalMillis);
			}

			long ncTime = SystemClock.elapsedRealtime() + pollIntervalMillis;
			PendingIntent pending = PendingIntent.getService(this, TIMER_INTENT_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.ELAPSED_REALTIME, ncTime, pending);
		}
	}

	private boolean isPollingEnabled() {
		final TimeoutSource upgradeSettings = UpgradeSettings.getInstance(getApplicationContext());
		return upgradeSettings.isPollingEnabled();
	}

	private boolean isNetworkConnected() {
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		final NetworkInfo ni = cm.getActiveNetworkInfo();
		return (ni != null) && ni.isConnected();
	}

	private boolean shouldWaitRoamingStop() {
		final TimeoutSource upgradeSettings = UpgradeSettings.getInstance(getApplicationContext());
		return !upgradeSettings.isUpgradeInRoaming() && SystemRoamingChecker.queryRoaming(this);
	}

	private void checkOrDeferUpgrade() {
		if (!isNetworkConnected() || shouldWaitRoamingStop()) {
			// mark an upgrade check as 'pending' when the network is disconnected or roaming should be avoided
			SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			preferences.edit().putBoolean(CHECK_PENDING_KEY, true).commit();
			return;
		}
		// do the upgrade check
		startUpgradeDownload();
	}

	private long getPollIntervalMillis() {
		final Resources res = getResources();
		return res.getInteger(R.integer.installer_upgrade_interval_min) * 60 * 1000;
	}

	private boolean isCheckPending() {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return preferences.getBoolean(CHECK_PENDING_KEY, false);
	}

	private void startUpgradeDownload() {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// reset the pending state if a download should be started
		preferences.edit().putBoolean(CHECK_PENDING_KEY, false).commit();

		String urlString = preferences.getString(UPDATE_URL_KEY, null);
		if (urlString == null) {
			urlString = getString(R.string.installer_upgrade_url);
		}
		final Uri uri = Uri.parse(urlString);
		if (Logger.isDebugEnabled()) {
			LOG.debug("polling for updates from " + uri);
		}
		startLocked(new Intent(DOWNLOAD_ACTION, uri, this, DownloaderService.class));
		// schedule the next upgrade check
		scheduleNextCheck(getPollIntervalMillis());
	}

	@Override
	protected final void doWork(Intent intent) {
		if(Logger.isDebugEnabled()){
			LOG.debug("[handleIntent] intent: " + intent);
			LOG.debug("[handleIntent]  isPollingEnabled = " + isPollingEnabled() + ", isCheckPending = " + isCheckPending() + ", hasNetworkConnectivity = "
					+ isNetworkConnected() + ", shouldWaitRoamingStop = " + shouldWaitRoamingStop());
		}
		
		// do nothing if polling is disabled
		if (!isPollingEnabled()) {
			return;
		}
		String action = intent.getAction();
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			checkOrDeferUpgrade();
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			// do the pending upgrade when network is available again and not in roaming
			if (isCheckPending() && isNetworkConnected() && !shouldWaitRoamingStop()) {
				startUpgradeDownload();
			}
		} else if (TIMER_ACTION.equals(action)) {
			checkOrDeferUpgrade();
		} else if (DOWNLOAD_FINISHED_ACTION.equals(action)) {
			// schedule the next update when the download has finished (successful or not)
			scheduleNextCheck(getPollIntervalMillis());
		} else if (UPDATE_URL_CHANGED_ACTION.equals(action)) {
			// an update url was set: save the new url and do an upgrade check
			String updateUrl = intent.getStringExtra(UPDATE_URL_KEY);
			if(Logger.isDebugEnabled()){
				LOG.debug("onUpdateUrlChanged");
			}

			SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			preferences.edit().putString(UPDATE_URL_KEY, updateUrl).commit();
			checkOrDeferUpgrade();
		}
	}

}
