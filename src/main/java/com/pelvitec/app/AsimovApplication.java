/*
 * Runs once per app process at startup. It finds the current process name, initialises the shared
 * app context and install state, and, except in processes whose name contains ':ocupd', creates
 * the ServiceApiManager singleton and asks it to start binding to the engine service. When the
 * rooted-failover resource flag is set, it may end the process, or send a START failover command
 * over a control connection with growing waits between retries and then disable its own package.
 */
package com.pelvitec.app;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.pelvitec.asimov.control.ControlAction;
import com.pelvitec.asimov.control.ControlConnection;
import com.pelvitec.asimov.control.ControllerManager;
import com.pelvitec.asimov.control.OcInstallState;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;
import com.pelvitec.util.EnvironmentChecker;

import java.io.IOException;
import java.util.List;

public class AsimovApplication extends Application {
	private static final TaggedLogger LOG = TaggedLogger
			.getInstance(AsimovApplication.class);

	/**
	 * Service API Manager, manages android service connectivity
	 */
	private static ServiceApiManager serviceManager = null;

	/**
	 * Number of waits done so far while the rooted device failover is in progress
	 */
	private int failoverAttempts = 0;

	/**
	 * Checks whether the client application has been disabled
	 * @return true if the client application has been disabled, false otherwise
	 */
	private boolean isApplicationDisabled() {
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			return !appInfo.enabled;

		} catch (final NameNotFoundException e) {
			// should never happen, running inside application
			return false;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// When the app is started.
		int pid = android.os.Process.myPid();
		// Stays null when getRunningAppProcesses returns null or no entry matches this pid; a null
		// name is treated like the main process below and binds to the service.
		String processName = null;
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if (processes != null) {
			for (RunningAppProcessInfo processInfo : processes) {
				if (processInfo.pid == pid) {
					processName = processInfo.processName;
					break;
				}
			}
		}

		if (TaggedLogger.isInfoEnabled()) {
			LOG.info("Starting: " + processName);
		}
		AppContext.init(this);
		OcInstallState.initBaseDir();
		if (processName == null || !processName.contains(":ocupd")) {
			serviceManager = ServiceApiManager.getInstance(getApplicationContext());
			// The first connection check is posted to the manager's handler 100 ms from now, so
			// onCreate returns without waiting for the bind.
			serviceManager.scheduleCheck(100);
		} else {
			LOG.info("This is an ocupd process,no need to bind to service");
		}
		PackageInfoCache.init(getApplicationContext());
		// A non-zero resource value turns on the rooted-failover path; with 0 nothing below runs.
		if (getResources().getInteger(
				R.integer.client_openchannel_rooted_failover_enabled) != 0) {
			// The failover path below ends by disabling this package, so a process that finds the
			// package disabled here exits at once.
			if (isApplicationDisabled()) {
				if (TaggedLogger.isInfoEnabled()) {
					LOG.info("Application disabled");
				}
				System.exit(0);
			}
			boolean isOEMDevice = false;
			// checkPermission returns 0 (PackageManager.PERMISSION_GRANTED) when granted; holding
			// either of the two permissions counts as an OEM device.
			if (getPackageManager().checkPermission(
					"com.pelvitec.permission.OPENCHANNEL", getPackageName()) == 0
					|| getPackageManager().checkPermission(
							"android.permission.SEVEN_OPENCHANNEL",
							getPackageName()) == 0) {
				isOEMDevice = true;
			}
			boolean isRootedDevice = EnvironmentChecker.check();
			boolean isRootedDeviceBuild = (getResources()
					.getInteger(R.integer.client_openchannel_rooted_devices_build) != 0);
			if (TaggedLogger.isInfoEnabled()) {
				LOG.info("Environment info: OEM device = " + isOEMDevice
						+ ", rooted device = " + isRootedDevice
						+ ", rooted build = " + isRootedDeviceBuild);
			}
			// Failover runs only when all three hold: the build is not the rooted-devices build,
			// the device is OEM, and EnvironmentChecker reports rooted.
			if (!isRootedDeviceBuild && isOEMDevice && isRootedDevice) {
				if (TaggedLogger.isInfoEnabled()) {
					LOG.info("Detected rooted OEM device, starting failover...");
				}

				boolean ranSetProp = false;
				boolean occDidNotStart = true;
				// Up to five attempts; a successful START send clears occDidNotStart and breaks
				// out before the present-marking and the wait below.
				for (int i = 0; i < 5; i++) {
					ControlConnection controlConn = null;
					try {
						controlConn = ControlConnection.create();
						controlConn.connect();
						controlConn.sendFailover(ControlAction.START);
						occDidNotStart = false;
						break;
					} catch (IOException e) {
						if (TaggedLogger.isDebugEnabled()) {
							LOG.debug("Exception while sending failover message via oc1 connection "
									+ e);
						}
					} finally {
						ControlConnection.closeSocket(controlConn);
					}
					// markPresent runs once, after the first failed send, and not again on later
					// retries.
					if (!ranSetProp) {
						if (TaggedLogger.isDebugEnabled()) {
							LOG.debug("Executing setprop openchannel.ocd.present 1");
						}
						ControllerManager.markPresent(true, false);
						ranSetProp = true;
					}
					try {
						// The wait grows with the failoverAttempts field: 500, 1000, 1500, 2000
						// and 2500 ms for five failures, about 7.5 s in total, with a wait even
						// after the last failure.
						long msToWait = 500 + failoverAttempts++ * 500;
						if (TaggedLogger.isDebugEnabled()) {
							LOG.debug("Waiting " + msToWait + "ms for occ to start");
						}
						Thread.sleep(msToWait);
					} catch (InterruptedException e) {
					}
				}
				if (occDidNotStart == true) {
					if (TaggedLogger.isErrorEnabled()) {
						LOG.error("Occ didn't start after 5 retries, exiting");
					}
					System.exit(0);
				}

				if (TaggedLogger.isInfoEnabled()) {
					LOG.info("Disabling application");
				}

				// Reached only after START was sent; the disabled state is what
				// isApplicationDisabled detects on a later start.
				getPackageManager().setApplicationEnabledSetting(getPackageName(),
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
			}
		}

	}
}
