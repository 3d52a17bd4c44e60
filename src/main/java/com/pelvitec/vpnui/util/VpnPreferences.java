/*
 * Reads and writes app flags and timestamps in one private SharedPreferences file named
 * PREFS_NAME. Each setter writes a single key with commit(), which writes synchronously and
 * returns whether the value reached storage. Each getter supplies its own default for a key that
 * was never stored. The help-page flags are chosen by the screen indices declared here. Two
 * methods turn stored timestamps into whole-hour differences from the current clock.
 */
package com.pelvitec.vpnui.util;

import android.content.Context;

import com.pelvitec.oc.R;

import java.util.Calendar;

public final class VpnPreferences {

	/**
	 * Every key below is stored in this one file; a different name would not see values already
	 * written under this one.
	 */
	public static final String PREFS_NAME = "vpn_prefs";

	/**
	 * These strings are the stored identifiers; renaming one leaves any value saved under the old
	 * name unreachable.
	 */
	public static final String PREF_VPN_TERMS_AGREED = "vpn_terms_agreed";
	public static final String PREF_VPN_PERM_DLG_HANDLED = "vpn_permission_dialog_handled";
	public static final String PREF_OC_SETUP_COMPLETE = "oc_setup_complete";
	public static final String PREF_DATA_PLAN_COMPLETE = "data_plan_setup_complete";
	public static final String PREF_MORE_SETTINGS = "more_settings";
	public static final String PREF_UPPER_THRESHOLD = "upper_threshold";
	public static final String PREF_LOWER_THRESHOLD = "lower_threshold";
	public static final String PREF_USER_WANT_CERT = "user_want_cert";
	public static final String PREF_CERT_INSTALLED = "cert_installed";
	public static final String PREF_SW_INSTALL_TIME = "sw_install_time";
	public static final String PREF_SAVINGS_HELP_COMPLETE = "savings_help_complete";
	public static final String PREF_PRIVACY_HELP_COMPLETE = "privacy_help_complete";
	public static final String PREF_DATA_HELP_COMPLETE = "data_help_complete";
	public static final String PREF_QOE_HELP_COMPLETE = "qoe_help_complete";
	public static final String PREF_PROTECT_HELP_COMPLETE = "protect_help_complete";
	public static final String PREF_LOC_CONNECT_RETRY_TIME = "location_connect_retry_time";
	public static final String PREF_REBOOT_VPN_CONNECT = "reboot_vpn_connect";
	public static final String PREF_DATA_RESTRICT_DETECT = "enable_data_restrict_detect";

    // usage screen help pages
    public static final int SAVINGS_INDEX = 0;
    public static final int PRIVACY_INDEX = 1;
    public static final int DATA_INDEX = 2;
    public static final int QOE_INDEX = 3;
    public static final int PROTECT_INDEX = 4;

	public static boolean setVpnTermsAgreed(final Context context) {
		// Only ever stores true; nothing here sets the agreement back to false.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREF_VPN_TERMS_AGREED, true).commit();
	}

	/*
	 * Treated as handled when nothing has been stored yet.
	 */
	public static boolean isVpnPermissionDialogHandled(final Context context) {
		final boolean handled = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PREF_VPN_PERM_DLG_HANDLED, true);
		return handled;
	}

	public static boolean setVpnPermissionDialogHandled(final Context context, final boolean handled) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREF_VPN_PERM_DLG_HANDLED, handled).commit();
	}

	public static boolean isOcSetupComplete(final Context context) {
		// False until setOcSetupComplete has stored true.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PREF_OC_SETUP_COMPLETE, false);
	}

	public static boolean setOcSetupComplete(final Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREF_OC_SETUP_COMPLETE, true).commit();
	}

	public static boolean isDataPlanSetupComplete(final Context context) {
		// False until setDataPlanSetupComplete has stored true.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PREF_DATA_PLAN_COMPLETE, false);
	}

	public static boolean setDataPlanSetupComplete(final Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREF_DATA_PLAN_COMPLETE, true).commit();
	}

	public static boolean isRebootVpnConnect(final Context context) {
		// Unlike most flags here, this one defaults to true when nothing is stored.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PREF_REBOOT_VPN_CONNECT, true);
	}

	public static boolean setRebootVpnConnect(final Context context, final boolean state) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREF_REBOOT_VPN_CONNECT, state).commit();
	}

    public static int getUpperThreshold(final Context context) {
        // The stored int is a drawable resource id; with nothing stored, the id of upper_80 is
        // returned.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(PREF_UPPER_THRESHOLD, R.drawable.upper_80);
    }

    public static int getLowerThreshold(final Context context) {
        // Same as the upper threshold, with the id of lower_50 as the default.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(PREF_LOWER_THRESHOLD, R.drawable.lower_50);
    }

    public static boolean isMoreSettings(final Context context) {
        // Defaults to false when the key is absent.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PREF_MORE_SETTINGS, false);
    }

	public static boolean setUserWantCert(final Context context, final boolean state) {
		// Stores whichever state is passed in, while setCertInstalled below can only store true.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREF_USER_WANT_CERT, state).commit();
	}

	public static boolean setCertInstalled(final Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREF_CERT_INSTALLED, true).commit();
	}

	public static boolean isHelpComplete(final Context context, final int screenIndex) {
		boolean isComplete = false;
		// Any index other than the five constants returns false without reading storage.
		switch (screenIndex) {
            case SAVINGS_INDEX:
    			isComplete = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PREF_SAVINGS_HELP_COMPLETE, false);
                break;
            case PRIVACY_INDEX:
    			isComplete = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PREF_PRIVACY_HELP_COMPLETE, false);
                break;
            case DATA_INDEX:
    			isComplete = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PREF_DATA_HELP_COMPLETE, false);
                break;
            case QOE_INDEX:
    			isComplete = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PREF_QOE_HELP_COMPLETE, false);
                break;
            case PROTECT_INDEX:
    			isComplete = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PREF_PROTECT_HELP_COMPLETE, false);
                break;
            default:
        		isComplete = false;
                break;
		}
		return isComplete;
	}
	
	public static boolean setHelpComplete(final Context context, final int screenIndex) {
		boolean wasSet = false;
		// An unknown index writes nothing and returns false, the same result as a failed commit.
		switch (screenIndex) {
            case SAVINGS_INDEX:
          		wasSet = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREF_SAVINGS_HELP_COMPLETE, true).commit();
                break;
            case PRIVACY_INDEX:
          		wasSet = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREF_PRIVACY_HELP_COMPLETE, true).commit();
                break;
            case DATA_INDEX:
          		wasSet = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREF_DATA_HELP_COMPLETE, true).commit();
                break;
            case QOE_INDEX:
          		wasSet = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREF_QOE_HELP_COMPLETE, true).commit();
                break;
            case PROTECT_INDEX:
          		wasSet = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREF_PROTECT_HELP_COMPLETE, true).commit();
                break;
            default:
          		wasSet = false;
                break;
		}
		return wasSet;
	}	
	
	/**
	 * Stores the current time as the last location connect attempt.
	 */
	public static boolean setLocationConnectRetryTime(final Context context) {
	  	// Wall-clock time is stored, so changing the device clock shifts when
	  	// isLocationConnectRetryDue turns true.
	  	return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong(PREF_LOC_CONNECT_RETRY_TIME, Calendar.getInstance().getTimeInMillis()).commit();
	}

	public static boolean isLocationConnectRetryDue(final Context context) {
	  	// With no stored time the default is 0, so the elapsed span counts from the epoch and the
	  	// first check is always due.
	  	long lastTryTime = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(PREF_LOC_CONNECT_RETRY_TIME, 0);
	  	// Elapsed milliseconds are divided by 3,600,000 and truncated to whole hours. After 23 h
	  	// 59 min the result is 23, not yet due. After 24 h it is 24, due. A stored time in the
	  	// future gives a negative value, not due.
	  	int diff = (int)((Calendar.getInstance().getTimeInMillis() - lastTryTime) / (1000L * 60L * 60L));
		
		if (diff >= 24) {
	  		return true;
	  	} else {
	  		return false;
	  	}
	}
	
	// hours left of the first 24 hours after install
	public static int getHoursSinceSwInstall(final Context context) {
	  	long installTime = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(PREF_SW_INSTALL_TIME, 0);
	  	// Subtracts whole elapsed hours from 24. At 5.5 hours after install this gives 24 − 5 =
	  	// 19, and after 30 hours it gives −6. With no stored install time the elapsed span counts
	  	// from the epoch, so the result is a large negative number.
	  	int diff = 24 - (int)((Calendar.getInstance().getTimeInMillis() - installTime) / (1000L * 60L * 60L));
		return diff;
	}

	public static boolean setDataRestrictDetect(final Context context, final boolean detect) {
		// Stores whichever value is passed in, unlike the setters that only store true.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREF_DATA_RESTRICT_DETECT, detect).commit();
	}

}
