package com.pelvitec.asimov.ocengine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvitec.asimov.ocengine.notification.OCNotificationManager;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.util.TelephonyStateMonitor;

/**
 * Class to detect whether Android OS restricts OC background data.
 *
 */
public class OCDataRestrictDetector{

	private static final TaggedLogger log = TaggedLogger.getInstance(OCDataRestrictDetector.class);

	private static volatile OCDataRestrictDetector instance;

	private volatile boolean restricted;


	private OCDataRestrictDetector() {
	}

	/**
	 * Creates the single detector on first call. The inner null check stops two threads that both
	 * saw null from each creating one.
	 */
	public static OCDataRestrictDetector getInstance() {
		//non synchronized read to check whether we already have instance initialized
		if (instance == null) {
			synchronized (OCDataRestrictDetector.class) {
				//synchronized read to check whether someone else has initialized instance
				//while we were waiting
				if (instance == null) {
					instance = new OCDataRestrictDetector();
				}
			}
		}

		return instance;
	}
	/**
	 * detect restriction based on a poll event
	 * @param pollType poll type
	 * @param delta poll delta
	 */
	public final void checkBackgroundRestriction(final int pollType, final int delta) {
		if (AppContext.appContext == null) {
			log.error("Can't find context");
			return;
		}

		// A positive poll type with a delta under 50 is taken as proof that background data flows.
		// This check runs before the preference check, so a restriction is cleared even when
		// detection is disabled.
		if (pollType > 0 && delta < 50) {

			log.debug("OC background data is restored.");
			// Notifies only on the true-to-false change, so repeated good polls do not repost.
			if (restricted) {
				restricted = false;
				OCNotificationManager.getInstance().setBackgroundDataRestricted(false);
			}
			return;
		}
		//Data background restricted feature is disabled by "enable_data_restrict_detect" in sharedpreferences
		if (!AppContext.appContext.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
			.getBoolean("enable_data_restrict_detect", true)) {

			log.debug("OCDataRetrictDetector is disabled");
			return;
		}

		// A restriction is flagged only when mobile data is connected and the active network is
		// neither connected nor connecting. A null active network leaves the flag unchanged.
		if (TelephonyStateMonitor.mobileDataConnected) {
			ConnectivityManager cManager = (ConnectivityManager)AppContext.appContext.
					getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ocNetwork=cManager.getActiveNetworkInfo();
			if (ocNetwork != null) {
				if(!ocNetwork.isConnectedOrConnecting()) {

					log.debug("OC data is restricted by Android OS, notify user to enable it");
					restricted = true;
					OCNotificationManager.getInstance().setBackgroundDataRestricted(true);

				}
			}
		} else {
			log.debug("Mobile is NOT on, not needs to detect Background data restrict");
		}
	}

	/**
	 * check if OC data is blocked
	 * @return true if mobile data is on and OC data is restricted
	 */
	public final boolean isBackgroundRestricted() {
		// A flag set during an earlier mobile session is ignored while mobile data is off.
		if (TelephonyStateMonitor.mobileDataConnected && restricted) {
			log.debug("OC data is restricted by Android OS");
			return true;
		} else {
			log.debug("Mobile is NOT on, isOCBackgroundDataRestricted return false");
		}

		return false;
	}


}
