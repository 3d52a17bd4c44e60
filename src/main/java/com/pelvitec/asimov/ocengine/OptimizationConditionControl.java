/*
 * Decides whether the VPN tunnel should be open by combining four inputs: a persisted
 * force-disable flag, whether a mobile or Wi-Fi network is connected, whether the scheduled
 * optimization period is on, and whether battery-driven optimization is active. It is a lazily
 * created singleton, and start() must be given the OCVPNService before any decision can act,
 * because checkOptimization returns early while the service is null. Network events arrive through
 * onNetworkChanged, battery events through onVpnState, and period changes through the
 * OptimizationTrigger it owns, which calls setPeriodOptEnabled when the period timer fires. Each
 * of these may end in checkOptimization, which posts an open or close to the service. Settings
 * live in the app's package-named SharedPreferences, written by the static save methods and read
 * back on demand.
 */
package com.pelvitec.asimov.ocengine;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.util.SystemUtils;

public class OptimizationConditionControl implements VpnStateHandler{

	/**
	 * Covers Wi-Fi as well as mobile; it is seeded in the constructor and afterwards changed only
	 * by onNetworkChanged.
	 */
	private boolean mobileConnected;

	private boolean batteryPlugged = false;
	private int batteryLevel = 100;
	/**
	 * Both flags start true, so until the first timer or battery event, isOptimizationActive
	 * depends only on the force-disable flag and connectivity.
	 */
	private boolean periodOptEnabled = true;
	private boolean batteryOptActive = true;

	private Context context = AppContext.appContext;
	/**
	 * Building the trigger also builds an OptimizationPeriodTimer, which registers its broadcast
	 * receiver, so this happens on the first getInstance call.
	 */
	private OptimizationTrigger trigger = new OptimizationTrigger(this,this);

	private Handler handler= new Handler(SystemUtils.startHandlerThread("OCEngineService").getLooper());
	private OCVPNService vpnService;
	private static volatile OptimizationConditionControl instance = null;

	static final TaggedLogger log = TaggedLogger.getInstance(OptimizationConditionControl.class);

	private OptimizationConditionControl() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE ||  networkInfo.getType() == ConnectivityManager.TYPE_WIFI) &&  networkInfo.isConnected()) {
			mobileConnected = true;
		} else {
			mobileConnected = false;
		}
	}

	/**
	 * Double-checked locking on a volatile field, so concurrent first callers share one instance.
	 */
	public static OptimizationConditionControl getInstance() {
		if (instance == null) {
			synchronized (OptimizationConditionControl.class) {
				if (instance == null) {
					instance = new OptimizationConditionControl();

					if (TaggedLogger.isDebugEnabled()) {
						log.debug("OptimizationConditionControl::createInstance() Instance created");
					}
				}
			}
		}

		return instance;
	}

	/**
	 * Stores the threshold that onVpnState compares against; the default of 0 when nothing is
	 * saved keeps battery optimization off.
	 */
	public static void saveBatteryLevel(int batteryLevel) {
		AppContext.appContext.getSharedPreferences(AppContext.appContext.getPackageName(), 0).edit().putInt("KEY_BATTERY_LEVEL", batteryLevel).commit();
	}

	/**
	 * Each key is committed on its own; the values take effect only when the period timer's
	 * reschedule reads them, as start() does.
	 */
	public static void saveOptTime(int startHour, int startMinute, int endHour, int endMinute) {
		SharedPreferences sp = AppContext.appContext.getSharedPreferences(AppContext.appContext.getPackageName(), 0);
		sp.edit().putInt("KEY_OPT_START_HOUR", startHour).commit();
		sp.edit().putInt("KEY_OPT_START_MINUTE",startMinute).commit();
		sp.edit().putInt("KEY_OPT_END_HOUR", endHour).commit();
		sp.edit().putInt("KEY_OPT_END_MINUTE",endMinute).commit();
	}

	/**
	 * Read on every isOptimizationActive and getOptimizationState call; storing it does not itself
	 * open or close the tunnel.
	 */
	public static void setForceDisable(boolean v) {
		AppContext.appContext.getSharedPreferences(AppContext.appContext.getPackageName(), 0).edit().putBoolean("KEY_OPT_FORCE_DISABLE", v).commit();
	}

	// opens the VPN tunnel when optimization is active, otherwise closes it when the period or network condition fails
	private void checkOptimization() {
		if (this.vpnService == null) {
			log.debug("optCheck:ignore since service is null");
			return;
		}

		// check whether tun is active now
		boolean active = this.isOptimizationActive();
		if (active) {
			this.vpnService.postOpenVpnTun(0L,false);
			return;
		}

		// if no more condition fit now, try to exit to save power
		if (this.periodOptEnabled  && this.mobileConnected) {
			return;
		}

		log.debug("try to close VPN since period opt disable time reach");
		// Reason 2 means no mobile or Wi-Fi network; otherwise 3 is used. For example, with the
		// period off, battery inactive and mobile connected, the tunnel closes with reason 3.
		int reason = (!this.mobileConnected) ? 2 : 3;
		this.vpnService.postCloseVpnTun(reason,false);
	}

	private static boolean isForceDisabled() {
		return AppContext.appContext.getSharedPreferences(AppContext.appContext .getPackageName(), 0).getBoolean("KEY_OPT_FORCE_DISABLE", false);
	}

	@Override
	public final int onVpnState(int rawId, boolean plugged) {
		// This first read only feeds the log line below; the value used in the decision is read
		// again after the fields are updated.
		int batteryLevel  = AppContext.appContext.getSharedPreferences( AppContext.appContext.getPackageName(), 0).getInt( "KEY_BATTERY_LEVEL", 0);
		if (TaggedLogger.isDebugEnabled()) {
			log.debug("Battery State Changed level = " + rawId + ", plugged = " + plugged + ",enable optimization battery level "+batteryLevel);
		}

		// rawId is stored as the current battery level, and plugged as the charging state.
		this.batteryLevel = rawId;
		this.batteryPlugged = plugged;
		batteryLevel  = AppContext.appContext.getSharedPreferences( AppContext.appContext.getPackageName(), 0).getInt( "KEY_BATTERY_LEVEL", 0);
		log.debug("Battery State Changed level = " + this.batteryLevel + ", plugged = " + this.batteryPlugged + ",enable optimization battery level "+batteryLevel);

		// With a saved threshold of 20, an unplugged level of 15 gives true, while level 20 or
		// being plugged in gives false; a threshold of 0 always gives false.
		this.batteryOptActive = (!this.batteryPlugged && (batteryLevel>0)&& this.batteryLevel < batteryLevel);

		// Only becoming active triggers a check; turning inactive leaves the tunnel as it is until
		// another event calls checkOptimization.
		if (this.batteryOptActive) {
			this.checkOptimization();
		}

		return 0;
	}

	/**
	 * Must run before any open or close can be posted, because checkOptimization and
	 * onNetworkChanged skip work while vpnService is null.
	 */
	public final void start(OCVPNService service) {
		this.vpnService = service;

		try {
			Intent batteryIntent = context.registerReceiver(null, new IntentFilter( Intent.ACTION_BATTERY_CHANGED));
			int level = batteryIntent.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryIntent.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1);
			this.batteryPlugged = (batteryIntent.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0) != 0) ? true : false;
			// Scales the reading to a percentage: level 45 with scale 50 gives 90, and missing
			// extras give -1. A null sticky intent ends in the catch, leaving the previous values.
			this.batteryLevel = (level >= 0 && scale > 0) ? level * 100 / scale : -1;

			log.info("getBatteryInfo level:" + this.batteryLevel + ", plugged:" + this.batteryPlugged);
		} catch (Exception e) {
			log.warn("Exception when getBatteryInfo," + e.toString());
		}

		// Arms the period timer from the stored start and end times.
		this.trigger.reschedule();
	}

	public final void setPeriodOptEnabled(boolean enable) {
		if (TaggedLogger.isDebugEnabled()) {
			log.debug("OptPeriodTrigger, optimization " + enable);
		}

		this.periodOptEnabled= enable;

		// trigger the main control
		this.checkOptimization();
	}

	public final void onNetworkChanged(int type,boolean connect) {
		// Reduces the event to whether a mobile or Wi-Fi network is now connected.
		boolean mobile = ((type == ConnectivityManager.TYPE_MOBILE)|| (type == ConnectivityManager.TYPE_WIFI))
				&& connect;

		if (mobile) {
			log.debug("mobile/wifi connected, updataeRedirectDNSAddr ");
			OCVPNService
			.loadSystemDns();
		}

		// if we didn't change the opt state, but the interface did, we need to restart
		if (this.mobileConnected != mobile) {
			this.mobileConnected = mobile;

			log.debug("mobile/wifi connected: " + (this.mobileConnected ? "yes" : "no"));
			this.checkOptimization();
		} else if (mobile) {
			if (this.vpnService == null) {
				log.debug("optRestart:ignore since service is null");
				return;
			}

			log.debug("try to restart VPN since network interface change");
			this.vpnService.postCloseVpnTun(7,false);

			if (this.isOptimizationActive()) {
				this.vpnService.postOpenVpnTun(0L,false);
			}
		}
	}

	/**
	 * For example, with no force-disable, the period off, battery active and mobile connected,
	 * this returns true; losing the network makes it false whatever else holds.
	 */
	public final boolean isOptimizationActive() {
		boolean forcedDisable = OptimizationConditionControl
				.isForceDisabled();

		if (TaggedLogger.isDebugEnabled()) {
			log.debug("PeriodOpt:" + this.periodOptEnabled + ",BatteryOpt:"
					+ this.batteryOptActive + ",disabled by UI:" + forcedDisable+",mobile:"+mobileConnected);
		}

		return !forcedDisable && (this.periodOptEnabled || this.batteryOptActive)
				&& this.mobileConnected;
	}

	/**
	 * Checks are in priority order, so 0 means nothing blocks optimization, and a force-disable
	 * reports 1 even when offline.
	 */
	public final int getOptimizationState() {
		boolean forcedDisable = OptimizationConditionControl.isForceDisabled();
		int state = 0;

		if (forcedDisable) {
			state = 1;
		} else if (!this.mobileConnected) {
			state = 2;
		} else if (!this.periodOptEnabled && !this.batteryOptActive) {
			state = 3;
		}

		return state;
	}
}
