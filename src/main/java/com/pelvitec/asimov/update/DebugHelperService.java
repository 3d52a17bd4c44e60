package com.pelvitec.asimov.update;

import android.content.ComponentName;
import android.content.Intent;

import com.pelvitec.asimov.update.downloader.DownloaderService;
import com.pelvitec.asimov.update.installer.InstallerService;
import com.pelvitec.asimov.update.poll.PollingUpgradeCheckService;
import com.pelvitec.asimov.update.wakelock.WakeLockedIntentService;

public class DebugHelperService extends WakeLockedIntentService {
	public DebugHelperService() {
		super("DebugHelper");
	}

	@Override
	protected final void doWork(Intent intent) {
		String signal = intent.getAction();
		if (CMD_BOOT.equals(signal)) {
			Intent intentStart = new Intent(Intent.ACTION_BOOT_COMPLETED, null);
			intentStart.setComponent(new ComponentName(this,
					PollingUpgradeCheckService.class));
			startLocked(intentStart);
		} else if (CMD_DOWNLOAD.equals(signal)) {
			Intent intentStart = new Intent(
					"com.pelvitec.asimov.DOWNLOAD_PACKAGE", intent.getData());
			intentStart.setComponent(new ComponentName(this,
					DownloaderService.class));
			startService(intentStart);
		} else if (CMD_INSTALL.equals(signal)) {
			Intent intentStart = new Intent(
					"com.pelvitec.asimov.installer.INSTALL_PKG", intent.getData());
			intentStart.setComponent(new ComponentName(this,
					InstallerService.class));
			startService(intentStart);
		}
	}

	/**
	 * Sends BOOT_COMPLETED to the polling upgrade check service.<br>
	 * adb shell am startservice -a "BOOT" -n
	 * com.pelvitec.asimov.update/com.pelvitec.asimov.update.DebugHelperService
	 */
	public static final String CMD_BOOT = "BOOT";

	/**
	 * Downloads a package specified by intent data attribute.<br>
	 * adb shell am startservice -a "DOWNLOAD" -d http://updates.example/file.dpk -n
	 * com.pelvitec.asimov.update/com.pelvitec.asimov.update.DebugHelperService
	 */
	public static final String CMD_DOWNLOAD = "DOWNLOAD";

	/**
	 * Installs the package specified by intent data attribute.<br>
	 * adb shell am startservice -a "INSTALL" -d file:///path/to/file.apk -n
	 * com.pelvitec.asimov.update/com.pelvitec.asimov.update.DebugHelperService
	 */
	public static final String CMD_INSTALL = "INSTALL";
}
