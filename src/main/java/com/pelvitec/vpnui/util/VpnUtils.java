/*
 * Static helpers around the VPN: starting a thread, building fragment tag strings, calling the
 * service API, checking for a certificate file, checking connectivity and running services, and
 * reading status values from the preferences file named after the package. isVpnConnectable
 * combines isOcServiceRunning, isVpnRunning and getDisableReason. getDisableReason reports 0 while
 * the VPN runs. Most service and system calls catch exceptions and fall back to a fixed default.
 */
package com.pelvitec.vpnui.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.HandlerThread;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.OCEngineService;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.TaggedLogger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;

public class VpnUtils {

    private static final TaggedLogger LOG = TaggedLogger.getInstance(VpnUtils.class);
    
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd");

    public static HandlerThread startHandlerThread(final String name) {
        final HandlerThread ht = new HandlerThread(name);
        ht.start();
        // Polls every 15 ms until the thread is alive, so the caller gets a started thread;
        // interrupts are ignored and polling goes on.
        while (!ht.isAlive()) {
            try { Thread.sleep(15); } catch (InterruptedException e) {}
        }
        return ht;
    }

	public static String switcherTag(int viewId, long itemId) {
		// For view id 5 and item id 2 this returns "android:switcher:5:2".
		return "android:switcher:" + viewId + ":" + itemId;
	}
	
	public static void setVpnState(final int state) {
		try {
			// Exceptions from the service are dropped, so callers get no sign that the mode was
			// not applied.
			ServiceApiManager.getInstance().setMode(state);
		} catch (Exception ex) {}
	}
	
	public static boolean isCertInstalled() {
			File cert = new File("/data/misc/keychain/cacerts-added/f19ec625.0");
	        // On Lollipop and later the same file name is looked up under the user 0 directory
	        // instead of the keychain directory.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        	cert = new File("/data/misc/user/0/cacerts-added/f19ec625.0");
	        }
	        return cert.exists();
	}
	
	public static boolean isWifiConnected(final Context context) {
		try {
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Only the active network is checked; any exception during the lookup ends in false.
			NetworkInfo mWifi = connManager.getActiveNetworkInfo();
			if ((mWifi != null) && (mWifi.isConnected())  && (mWifi.getType() == ConnectivityManager.TYPE_WIFI)) {
				return true;
			}
		} catch (Exception ex) {}
		return false;
	}

	public static boolean isVpnRunning() {
		final Context context = AppContext.appContext;
		// status 1 means active, 2 is the default when nothing was stored
		final int state = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getInt("KEY_LATEST_VPN_STATUS", 2);
		// Both must hold: a stored status of 1 while the engine service is stopped still counts as
		// not running.
		return isOcServiceRunning(context) && (state == 1);
	}

	public static boolean isVpnConnectable(final Context context) {
		boolean isConnectable = true;

		// When the engine service is not running, connecting is always allowed. With it running
		// and the VPN off, a stored reason of 3 still allows connecting, while reason 1 or 2 does
		// not.
		if (isOcServiceRunning(context)) {
			isConnectable = !VpnUtils.isVpnRunning();
			if (isConnectable) {
				final int reason = VpnUtils.getDisableReason();
				// disable reasons 1 and 2 block reconnecting
				if ((reason == 1) || (reason == 2)) {
					isConnectable = false;
				}
				isConnectable = isConnectable && true;
			}			
		}
		return isConnectable;
	}
	
	public static int getDisableReason() {
		final Context context = AppContext.appContext;
		// While the VPN runs the reason is 0, whatever value is stored.
		if (VpnUtils.isVpnRunning()) {
			return 0;
		} else {
			return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getInt("KEY_LATEST_DISABLE_REASON", 0);
		}
	}
    	
	private static boolean isOcServiceRunning(final Context context) {
		HashSet<String> runningServiceClassNames = new HashSet<String>();
		ActivityManager manager =  (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for all running services; their class names go into a set that is
		// checked for OCEngineService's full name.
		List<RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		
		for(RunningServiceInfo service : services) {
			runningServiceClassNames.add(service.service.getClassName());
		}

		if (runningServiceClassNames.contains(OCEngineService.class.getName())) {
			return true;
		} else {
			return false;
		}		
	}

	/**
	 * Asked only before setup is complete, once the terms were agreed: the intro pages come
	 * back while the VPN permission has not been granted yet.
	 */
	public static boolean shouldShowFirstInstallScreen(final Context context) {
		try {
			// prepare returns an Intent while the user still has to grant VPN permission, and null
			// once it is granted.
			return VpnService.prepare(context) != null;
		} catch (Exception ex) {
			LOG.warn("VpnService.prepare failed: " + ex.getMessage());
			// A failed check counts as permission missing, so the intro pages are shown.
			return true;
		}
	}

	/**
	 * Registers a receiver for the app's own broadcasts. From Android 13 it is registered as not
	 * exported (the app's own broadcasts still reach it), which Android 14 requires.
	 */
	public static Intent registerAppReceiver(final Context context, final BroadcastReceiver receiver, final IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		// Like registerReceiver, returns the first matching sticky broadcast, or null if there is
		// none.
		return context.registerReceiver(receiver, filter);
	}

	public static long getAdBlockStartTime() {
		final Context context = AppContext.appContext;
		// With no stored start time the current time is returned, so each such call yields a new
		// value.
		long startTime = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getLong("KEY_AD_BLOCK_START_TIME", System.currentTimeMillis());
		return startTime;
	}

	public static boolean isAdBlockActive() {
		return getAdBlockMode() > 0;
	}
	
	public static int getAdBlockMode() {
		int count = 0;
		try {
			// A service failure yields 0, which isAdBlockActive reads as inactive; any positive
			// mode counts as active.
			count = ServiceApiManager.getInstance().getAdBlockMode();
		} catch (Exception ex) {}
		return count;
	}
    
}
