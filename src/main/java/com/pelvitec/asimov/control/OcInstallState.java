package com.pelvitec.asimov.control;

import android.content.pm.PackageManager;

import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.DigestUtil;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;
import com.pelvitec.util.FileSystemUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Where the OC daemon's files live in the app's private storage, whether its processes run, and
 * the flags of a pending stop or restart.
 */
public class OcInstallState {
	private static final TaggedLogger log = TaggedLogger.getInstance(OcInstallState.class);
	private static final List<String> processNames = Arrays.asList("/system/bin/ps", "ocd");

	private boolean stopPending = false;
	private boolean restartPending = false;

	public static String getBaseDir() {
		return new File(AppContext.appContext.getFilesDir(), "oc").getPath();
	}

	private static String path(String name) {
		return getBaseDir() + File.separator + name;
	}

	public static String getOcdPath() {
		return path("ocd");
	}

	/** The local socket of the daemon's control connection. */
	public static String getOc1OcePath() {
		return path("oc1oce");
	}

	public static String getDispatchersCfgPath() {
		return path("dispatchers.cfg");
	}

	public static String getConfigIniPath() {
		return path("config.ini");
	}

	public static String getDeltaSchemaPath() {
		return path("delta_schema.avsc");
	}

	public static String getConfigSchemaVersionPath() {
		return path("config_schema.version");
	}

	public static String getCrcsSchemaVersionPath() {
		return path("crcs_schema.version");
	}

	public static String getTcPubKeyPath() {
		return path("tc_pub_key.pem");
	}

	public static String getEasylistPath() {
		return path("easylist.txt");
	}

	public static String getTcpdumpPath() {
		return path("tcpdump");
	}

	/** The folder of custom assets, such as an ocd binary that replaces the app's own. */
	public static String getAssetDirPath() {
		return path("assets") + File.separator;
	}

	public static void initBaseDir() {
		if (!FileSystemUtils.createDirectory(getBaseDir()) && TaggedLogger.isErrorEnabled()) {
			log.error("Failed to create " + getBaseDir());
		}
	}

	/** True when the client runs alone, without the daemon. */
	public static boolean isFeatureDisabled() {
		return AppContext.appContext.getResources().getInteger(R.integer.client_openchannel_client_only) != 0;
	}

	public static boolean isOcdRunning() {
		return !"notrunning".equals(FileSystemUtils.getPidOf(processNames, "ocd", log));
	}

	public static boolean isControllerAlive() {
		return !"notrunning".equals(FileSystemUtils.getPidOf(ControllerManager.processNames, "occ", log));
	}

	/** Whether the daemon's controller runs, after the files it serves were touched. */
	public static boolean isSupported() {
		return isControllerAlive();
	}

	/** Whether the app holds the open channel permission of the device's maker. */
	public boolean hasOpenChannelPermission() {
		return AppContext.appContext.getPackageManager().checkPermission("com.pelvitec.permission.OPENCHANNEL",
				AppContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}

	public boolean isRestartPending() {
		return restartPending;
	}

	public void setRestartPending(boolean restartPending) {
		this.restartPending = restartPending;
	}

	public boolean isStopPending() {
		return stopPending;
	}

	public void setStopPending(boolean stopPending) {
		this.stopPending = stopPending;
	}

	public boolean isCustomOcdPresent() {
		return FileSystemUtils.fileExists(getAssetDirPath() + "ocd");
	}

	public boolean isCustomOcdMismatched() {
		return !Arrays.equals(DigestUtil.computeMd5(getAssetDirPath() + "ocd"), DigestUtil.computeMd5(getOcdPath()));
	}

	public boolean isAssetOcdPresent() {
		return assetOcdMd5() != null;
	}

	public boolean isAssetOcdMismatched() {
		return !Arrays.equals(assetOcdMd5(), DigestUtil.computeMd5(getOcdPath()));
	}

	private static byte[] assetOcdMd5() {
		try {
			InputStream in = AppContext.appContext.getAssets().open("ocd");
			try {
				return DigestUtil.computeMd5(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** Whether the installed ocd differs from the binary that would be installed. */
	public boolean needsOcdUpdate() {
		return isCustomOcdPresent() ? isCustomOcdMismatched() : isAssetOcdPresent() && isAssetOcdMismatched();
	}

	public boolean checkOcdBinaries() {
		return FileSystemUtils.fileExists(getOcdPath());
	}
}
