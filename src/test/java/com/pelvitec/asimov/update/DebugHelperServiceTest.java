package com.pelvitec.asimov.update;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.pelvitec.asimov.update.downloader.DownloaderService;
import com.pelvitec.asimov.update.installer.InstallerService;
import com.pelvitec.asimov.update.poll.PollingUpgradeCheckService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugHelperServiceTest {
	@Test
	public void adbCommandsStartTheCheckTheDownloadAndTheInstall() {
		Application app = RuntimeEnvironment.getApplication();
		DebugHelperService helper = Robolectric.buildService(DebugHelperService.class).create().get();
		String[][] cases = {
				{ "BOOT", null, Intent.ACTION_BOOT_COMPLETED, PollingUpgradeCheckService.class.getName() },
				{ "DOWNLOAD", "http://127.0.0.1:1/file.dpk", "com.pelvitec.asimov.DOWNLOAD_PACKAGE", DownloaderService.class.getName() },
				{ "INSTALL", "file:///data/file.apk", "com.pelvitec.asimov.installer.INSTALL_PKG", InstallerService.class.getName() } };
		for (String[] c : cases) {
			helper.doWork(new Intent(c[0], c[1] == null ? null : Uri.parse(c[1])));
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(c[2], started.getAction());
			assertEquals(c[1], started.getDataString());
			assertEquals(c[3], started.getComponent().getClassName());
		}
	}
}
