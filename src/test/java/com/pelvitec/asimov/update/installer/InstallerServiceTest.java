package com.pelvitec.asimov.update.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.pelvitec.asimov.update.UpgradeServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class InstallerServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Saves the APK where DownloaderService saves it and runs the installer on DownloaderService's intent. */
	private void install(File apk) throws Exception {
		File saved = app.getFileStreamPath("asimov_upgrade.apk");
		saved.getParentFile().mkdirs();
		Files.copy(apk.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Intent intent = new Intent("com.pelvitec.asimov.installer.INSTALL_PKG", Uri.fromFile(saved), app, InstallerService.class);
		Robolectric.buildService(InstallerService.class, intent).create().get().doWork(intent);
	}

	@Test
	public void anApkOfTheOwnPackagePostsTheInstallNotification() throws Exception {
		install(new File("target/resources.ap_"));
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1100);
		assertNotNull(n);
		Intent view = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(app.getFileStreamPath("asimov_upgrade.apk"), new File(view.getData().getPath()));
		assertEquals("application/vnd.android.package-archive", view.getType());
		ShadowAlarmManager.ScheduledAlarm restart = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals("com.pelvitec.asimov.ocengine.FAKESERVICE", shadowOf(restart.operation).getSavedIntent().getAction());

		// not again within installer_upgrade_notification_interval_min
		app.getSystemService(NotificationManager.class).cancelAll();
		install(new File("target/resources.ap_"));
		assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1100));
	}

	@Test
	public void anApkOfAnotherPackageIsRefused() throws Exception {
		install(UpgradeServer.makeApk("org.example.other", "2.0"));
		assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1100));
		assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
	}
}
