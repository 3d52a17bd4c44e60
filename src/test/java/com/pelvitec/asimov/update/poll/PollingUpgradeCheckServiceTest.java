package com.pelvitec.asimov.update.poll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.pelvitec.asimov.update.UpgradeServer;
import com.pelvitec.asimov.update.downloader.DownloaderService;
import com.pelvitec.asimov.update.installer.InstallerService;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PollingUpgradeCheckServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	static Intent nextStarted(Application app, Class<?> cls) {
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		return null;
	}

	/** Delivers the broadcast to the manifest receiver and runs the service on the intent it was started with. */
	private Intent deliver(String action) {
		return deliver(new Intent(action));
	}

	private Intent deliver(Intent broadcast) {
		String action = broadcast.getAction();
		app.sendBroadcast(broadcast.setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = nextStarted(app, PollingUpgradeCheckService.class);
		assertNotNull(action + " reaches the service", started);
		Robolectric.buildService(PollingUpgradeCheckService.class, started).create().get().doWork(started);
		return nextStarted(app, DownloaderService.class);
	}

	@Test
	public void bootChecksTheUpdateUrlAndArmsTheTimer() {
		app.getSharedPreferences("installer.upgrade_check", 0).edit()
				.putString("installer_update_url", "http://127.0.0.1:1/upgrade").commit();
		Intent download = deliver(Intent.ACTION_BOOT_COMPLETED);
		assertEquals("com.pelvitec.asimov.DOWNLOAD_PACKAGE", download.getAction());
		assertEquals("http://127.0.0.1:1/upgrade", download.getDataString());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(1440 * 60 * 1000L, alarm.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime());
		assertEquals("com.pelvitec.asimov.installer.TIMER", shadowOf(alarm.operation).getSavedIntent().getAction());

		// the finished download re-arms the timer; the timer, fired, checks again
		PollingUpgradeCheckService service = Robolectric.buildService(PollingUpgradeCheckService.class).create().get();
		service.doWork(new Intent("com.pelvitec.asimov.installer.DOWNLOAD_FINISHED"));
		assertNull(nextStarted(app, DownloaderService.class));
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Intent timer = nextStarted(app, PollingUpgradeCheckService.class);
		service.doWork(timer);
		assertEquals("http://127.0.0.1:1/upgrade", nextStarted(app, DownloaderService.class).getDataString());
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void defersWhenOfflineOrRoamingAndRunsThePendingCheckOnConnectivity() {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertNull(deliver(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(app.getSharedPreferences("installer.upgrade_check", 0).getBoolean("upgrade_check_pending", false));
		mobile.setRoaming(true);
		shadowOf(cm).setActiveNetworkInfo(mobile);
		assertNull(deliver(ConnectivityManager.CONNECTIVITY_ACTION));
		assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
		mobile.setRoaming(false);
		assertNotNull(deliver(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(false, app.getSharedPreferences("installer.upgrade_check", 0).getBoolean("upgrade_check_pending", true));
		assertNull("nothing pending any more", deliver(ConnectivityManager.CONNECTIVITY_ACTION));

		Intent changed = new Intent(PollingUpgradeCheckService.UPDATE_URL_CHANGED_ACTION).putExtra("installer_update_url", "http://127.0.0.1:2/u");
		assertEquals("http://127.0.0.1:2/u", deliver(changed).getDataString());
	}

	@Test
	public void bootCheckFetchesTheServedApkAndPostsTheInstallNotification() throws Exception {
		UpgradeServer server = new UpgradeServer(0);
		try {
			server.serve(Files.readAllBytes(Paths.get("target/resources.ap_")));
			shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			app.getSharedPreferences("installer.upgrade_check", 0).edit().putString("installer_update_url", server.url()).commit();
			Intent download = deliver(Intent.ACTION_BOOT_COMPLETED);
			Robolectric.buildService(DownloaderService.class, download).create().startCommand(0, 1);
			Intent install = null;
			for (long end = System.currentTimeMillis() + 20000; install == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
				install = nextStarted(app, InstallerService.class);
			}
			Robolectric.buildService(InstallerService.class, install).create().startCommand(0, 1);
			NotificationManager nm = app.getSystemService(NotificationManager.class);
			for (long end = System.currentTimeMillis() + 20000; shadowOf(nm).getNotification(1100) == null && System.currentTimeMillis() < end;) {
				Thread.sleep(50);
			}
			assertNotNull(shadowOf(nm).getNotification(1100));
			assertEquals(app.getPackageName(), server.profiles().get(0).getString("packageName"));
		} finally {
			server.stop();
		}
	}
}
