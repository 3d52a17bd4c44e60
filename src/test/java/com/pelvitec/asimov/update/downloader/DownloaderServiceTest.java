package com.pelvitec.asimov.update.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.pelvitec.asimov.update.UpgradeServer;
import com.pelvitec.asimov.update.installer.InstallerService;
import com.pelvitec.asimov.update.poll.PollingUpgradeCheckService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloaderServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private UpgradeServer server;

	@Before
	public void setUp() throws Exception {
		server = new UpgradeServer(0);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Starts the service as the poll service does and returns the services it started, by class, once it reports DOWNLOAD_FINISHED. */
	private Map<String, Intent> download(Intent intent) throws InterruptedException {
		Robolectric.buildService(DownloaderService.class, intent).create().startCommand(0, 1);
		return awaitFinished();
	}

	private Map<String, Intent> awaitFinished() throws InterruptedException {
		Map<String, Intent> started = new HashMap<>();
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
				started.put(i.getComponent().getClassName(), i);
			}
			Intent finished = started.get(PollingUpgradeCheckService.class.getName());
			if (finished != null) {
				assertEquals("com.pelvitec.asimov.installer.DOWNLOAD_FINISHED", finished.getAction());
				return started;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no DOWNLOAD_FINISHED");
	}

	private Intent downloadIntent() {
		return new Intent("com.pelvitec.asimov.DOWNLOAD_PACKAGE", Uri.parse(server.url()), app, DownloaderService.class);
	}

	@Test
	public void postsTheProfileSavesTheServedApkAndHandsItToTheInstaller() throws Exception {
		byte[] apk = Files.readAllBytes(new File("target/resources.ap_").toPath());
		server.serve(apk);
		Intent install = download(downloadIntent()).get(InstallerService.class.getName());

		JSONObject profile = server.profiles().get(0);
		assertEquals(app.getPackageName(), profile.getString("packageName"));
		assertEquals("1.0", profile.getString("version"));
		assertEquals(32, profile.getString("key").length());
		assertEquals(profile.getString("key"), app.getSharedPreferences("installer.seed", 0).getString("seed", null));
		File saved = app.getFileStreamPath("asimov_upgrade.apk");
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		assertEquals("com.pelvitec.asimov.installer.INSTALL_PKG", install.getAction());
		assertEquals(Uri.fromFile(saved), install.getData());
	}

	@Test
	public void anEmptyAnswerSchedulesTheRetry() throws Exception {
		Map<String, Intent> started = download(downloadIntent().putExtra("force_download", true));
		assertEquals(1, server.profiles().size());
		assertNull(started.get(InstallerService.class.getName()));
		assertFalse(app.getFileStreamPath("asimov_upgrade.apk").exists());
		Intent retry = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(server.url(), retry.getDataString());
		assertEquals(2, retry.getIntExtra("retry_count", -1));
	}

	@Test
	public void aFailedCheckIsRetriedAfter0To8MinutesThenGivenUp() throws Exception {
		server.stop();
		Robolectric.buildService(DownloaderService.class, downloadIntent()).create().startCommand(0, 1);
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		long[] delays = new long[5];
		for (int n = 0; n < 5; n++) {
			ShadowAlarmManager.ScheduledAlarm alarm = null;
			for (long end = System.currentTimeMillis() + 10000; alarm == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
				alarm = alarms.peekNextScheduledAlarm();
			}
			delays[n] = alarm.triggerAtTime - SystemClock.elapsedRealtime();
			alarms.fireAlarm(alarm);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertArrayEquals(new long[] { 1, 120001, 240001, 360001, 480001 }, delays);
		assertNull(awaitFinished().get(InstallerService.class.getName()));
	}

	@Test
	public void lowStorageKeepsTheUriUntilStorageIsOk() throws Exception {
		server.serve(Files.readAllBytes(new File("target/resources.ap_").toPath()));
		app.sendStickyBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
		ServiceController<DownloaderService> service = Robolectric.buildService(DownloaderService.class, downloadIntent()).create().startCommand(0, 1);
		SharedPreferences waiting = app.getSharedPreferences("downloader_storage_preferences", 0);
		for (long end = System.currentTimeMillis() + 10000; !waiting.contains("dowloader_waiting_data") && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		assertEquals(server.url(), waiting.getString("dowloader_waiting_data", null));
		assertEquals(0, server.profiles().size());

		// storage is freed: the sticky LOW broadcast goes (Robolectric's removeStickyBroadcast keeps it)
		Map<String, Intent> sticky = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "stickyIntents");
		sticky.remove(Intent.ACTION_DEVICE_STORAGE_LOW);
		app.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_OK).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		assertNotNull(awaitFinished().get(InstallerService.class.getName()));
		assertFalse(waiting.contains("dowloader_waiting_data"));
	}

	@Test
	public void onMobileWithoutDataActivityTheCheckWaitsForActivityOrTheTimeout() throws Exception {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ServiceController<DownloaderService> service = Robolectric.buildService(DownloaderService.class, downloadIntent()).create();
		for (int run = 1; run <= 2; run++) {
			service.startCommand(0, run);
			ShadowAlarmManager.ScheduledAlarm timeout = null;
			for (long end = System.currentTimeMillis() + 10000; timeout == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
				timeout = alarms.peekNextScheduledAlarm();
			}
			assertEquals(5 * 60 * 1000L, timeout.triggerAtTime - SystemClock.elapsedRealtime());
			assertEquals(run - 1, server.profiles().size());
			if (run == 1) {
				Map<PhoneStateListener, Integer> listeners = ReflectionHelpers.getField(shadowOf(app.getSystemService(TelephonyManager.class)), "phoneStateRegistrations");
				for (PhoneStateListener l : new ArrayList<>(listeners.keySet())) {
					if ((listeners.getOrDefault(l, 0) & PhoneStateListener.LISTEN_DATA_ACTIVITY) != 0) {
						l.onDataActivity(TelephonyManager.DATA_ACTIVITY_INOUT);
					}
				}
			} else {
				alarms.fireAlarm(timeout);
				shadowOf(Looper.getMainLooper()).idle();
			}
			awaitFinished();
			assertEquals(run, server.profiles().size());
			assertNull(alarms.peekNextScheduledAlarm());
		}
	}

	@Test
	public void withNoUpdateAnEarlierDownloadNotNewerThanTheClientIsDeleted() throws Exception {
		assertEquals(null, earlierDownload(new File("target/resources.ap_")));
		assertFalse(app.getFileStreamPath("asimov_upgrade.apk").exists());
		assertEquals("1.0", server.profiles().get(0).getString("version"));
	}

	// a second case in the test above would read the first APK again: the host caches archives by path
	@Test
	public void withNoUpdateAnEarlierDownloadNewerThanTheClientIsInstalled() throws Exception {
		assertEquals(Uri.fromFile(app.getFileStreamPath("asimov_upgrade.apk")), earlierDownload(UpgradeServer.makeApk(app.getPackageName(), "2.0")));
		assertEquals("2.0", server.profiles().get(0).getString("version"));
	}

	/** Leaves the APK where an earlier download saved it and checks; returns what is handed to the installer. */
	private Uri earlierDownload(File apk) throws Exception {
		File saved = app.getFileStreamPath("asimov_upgrade.apk");
		saved.getParentFile().mkdirs();
		Files.copy(apk.toPath(), saved.toPath());
		Intent install = download(downloadIntent()).get(InstallerService.class.getName());
		return install == null ? null : install.getData();
	}
}
