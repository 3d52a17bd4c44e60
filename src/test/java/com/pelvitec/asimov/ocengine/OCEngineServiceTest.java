package com.pelvitec.asimov.ocengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.pelvitec.asimov.ocengine.datacontrol.DataCategory;
import com.pelvitec.asimov.ocengine.datacontrol.DataCondition;
import com.pelvitec.asimov.ocengine.datacontrol.DataControlMonitor;
import com.pelvitec.asimov.update.poll.DiedMonitorService;
import com.pelvitec.client.core.ClientState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OCEngineServiceTest {
	static ServiceController<OCEngineService> ctl;

	@Before
	public void setUp() {
		ShadowOCEngine.reset();
	}

	/** Starts FakeService as the app does and runs the OCEngineService it forwards to until the engine is up. */
	public static OCEngineService start() {
		launch(new Intent("com.pelvitec.asimov.ocengine.FAKESERVICE"));
		return awaitStart();
	}

	/** The same start with that FakeService intent, not waiting for the engine. */
	static void launch(Intent fake) {
		// The system answers OCEngineService's binds with the bound services' own binders.
		Application app = RuntimeEnvironment.getApplication();
		bind(new Intent(app, OCVPNService.class).setAction("com.pelvitec.asimov.ocengine.OCVPNService"), OCVPNService.class);
		bind(new Intent("com.pelvitec.asimov.action.DIEDMONITOR_START").setPackage(app.getPackageName()), DiedMonitorService.class);
		Robolectric.buildService(FakeService.class, fake).create().startCommand(0, 1);
		ctl = Robolectric.buildService(OCEngineService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	static OCEngineService awaitStart() {
		// The engine thread runs on its own while the main thread delivers the bind callbacks.
		for (int i = 0; i < 1000 && (!ctl.get().ocEngineStarted || ctl.get().pollService == null); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		idle();
		return ctl.get();
	}

	/** True once the started service's onNativeEngineStartComplete has run through. */
	public static boolean startComplete() {
		return ctl.get().ocEngineStarted;
	}

	static <T extends Service> void bind(Intent b, Class<T> c) {
		T svc = Robolectric.buildService(c, b).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(b, new ComponentName(svc, c), svc.onBind(b));
	}

	public static void idle() {
		for (int i = 0; i < 3; i++) {
			shadowOf(ctl.get().engineHandler.getHandler().getLooper()).idle();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void command(Intent i) {
		ctl.withIntent(i).startCommand(0, 2);
		idle();
	}

	@Test
	public void fakeServiceStartReachesNativeEngineStartComplete() {
		OCEngineService s = start();
		assertTrue(ShadowOCEngine.started && s.ocEngineStarted);
		assertTrue(ShadowOCEngine.calls.contains("onInit()"));
		assertNotNull(s.pollService);
		assertNotNull(s.vpnService);
		assertEquals(123, shadowOf(s).getLastForegroundNotificationId());
		boolean net = false;
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			net |= w.broadcastReceiver instanceof com.pelvitec.asimov.ocengine.receivers.AsimovNetworkStateReceiver
					&& w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION);
		assertTrue(net);
	}

	@Test
	public void startExtrasDoWhatTheCodeSays() throws Exception {
		OCEngineService s = start();
		command(new Intent().putExtra("external_set", true).putExtra("debug_collect", 1).putExtra("debug_upload", 0));
		command(new Intent().putExtra("external_set", true).putExtra("debug_collect", 2));
		assertTrue(ShadowOCEngine.calls.contains("updateDebugDataSettings(1, 0)"));
		assertFalse(ShadowOCEngine.calls.toString().contains("updateDebugDataSettings(2"));
		command(new Intent().putExtra("pkg_action_payload", Intent.ACTION_PACKAGE_REMOVED).putExtra("pkg_name", "com.example.x").putExtra(Intent.EXTRA_UID, 10099));
		assertTrue(ShadowOCEngine.calls.toString().contains("updatePackageManager(com.example.x, 10099"));
		android.content.pm.PackageInfo pi = new android.content.pm.PackageInfo();
		pi.packageName = "com.example.y";
		pi.applicationInfo = new android.content.pm.ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		shadowOf(s.getPackageManager()).installPackage(pi);
		command(new Intent().putExtra("pkg_action_payload", Intent.ACTION_PACKAGE_ADDED).putExtra("pkg_name", "com.example.y").putExtra(Intent.EXTRA_UID, 10100));
		assertEquals(Integer.valueOf(10100), ShadowOCEngine.packages.get("com.example.y"));
		File f = new File(s.getFilesDir(), "asimov_upgrade.apk");
		assertTrue(f.createNewFile());
		command(new Intent().putExtra("upgrade_file", f.getName()));
		for (int i = 0; i < 50 && f.exists(); i++) Thread.sleep(20);
		assertFalse(f.exists());
		// A reinstall check puts back the engine's configuration.
		File cfg = new File(com.pelvitec.asimov.control.OcInstallState.getConfigIniPath());
		assertTrue(cfg.delete());
		command(new Intent().putExtra("pkg_reinstall", true));
		assertTrue(cfg.exists() && ShadowOCEngine.calls.contains("SetOCEngineLatestRestartReason(1)") && ShadowOCEngine.calls.contains("SetOCEngineNormalStop(true)"));
		// msisdn_validation: ControlTest.ocdPackets
		command(new Intent().putExtra("external_run", 0));
		assertTrue(ClientState.isStoppedByExternalCmd() && ShadowOCEngine.calls.contains("SetOCEngineLatestRestartReason(2)"));
		command(new Intent().putExtra("external_run", 1));
		assertFalse(ClientState.isStoppedByExternalCmd());
	}

	/** Waits up to millis for c, letting the main looper run between tries. */
	public static void waitFor(String what, long millis, java.util.concurrent.Callable<Boolean> c) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!c.call()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	public static void await(java.util.concurrent.Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 500 && !c.call(); i++) Thread.sleep(20);
		assertTrue(c.call());
	}

	@Test
	public void receiversFeedEngineAndScreenOffBlocksBackgroundData() throws Exception {
		start();
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
		idle();
		assertTrue(ShadowOCEngine.calls.contains("batteryStateChanged(90, false)"));
		DataControlMonitor m = DataControlMonitor.getInstance();
		for (DataCategory c : DataCategory.values()) m.setCategoryConditions(c, 0);
		m.setCategoryConditions(DataCategory.DATA_CATEGORY_BACKGROUND, DataCondition.ROAMING.getBit());
		m.setRoaming(true);
		assertFalse(ShadowOCEngine.blockAllData);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		await(() -> ShadowOCEngine.calls.contains("screenStateChanged(false)") && ShadowOCEngine.blockAllData);
		// Media playing (seen by the 500 ms media monitor) lifts the background block.
		android.media.AudioManager au = (android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		shadowOf(au).setIsMusicActive(true);
		await(() -> ShadowOCEngine.calls.contains("onMediaStateChanged(true)") && !ShadowOCEngine.blockAllData);
		shadowOf(au).setIsMusicActive(false);
		await(() -> ShadowOCEngine.blockAllData);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		await(() -> !ShadowOCEngine.blockAllData);
		m.setRoaming(false);
		m.setCategoryConditions(DataCategory.DATA_CATEGORY_BACKGROUND, 0);
		// The settings observer applies the open-channel switch.
		android.provider.Settings.Secure.putInt(app.getContentResolver(), "openchannel_enabled", 0);
		idle();
		assertTrue(ShadowOCEngine.calls.contains("userDisableOC()"));
		// The info notification's "open UI" broadcast opens the home screen.
		app.sendBroadcast(new Intent("com.pelvitec.asimov.ocengine.notify_open_ui"));
		idle();
		Intent home = shadowOf(ctl.get()).getNextStartedActivity();
		assertEquals("com.pelvitec.vpnui.activity.HomeScreen", home == null ? null : home.getComponent().getClassName());
	}

	@Test
	public void engineWakelockAndWakeUpCallbacksComeBackToTheEngine() throws Exception {
		start();
		OCEngine.scheduleWakelockTask(2, 0);
		OCEngine.scheduleWakelockTask(1, 1); // in a second: cancelled before it runs
		OCEngine.cancelWakelockTask(1);
		await(() -> ShadowOCEngine.calls.contains("executeWakelockTask(2, )"));
		assertFalse(ShadowOCEngine.calls.toString().contains("executeWakelockTask(1"));
		OCEngine.wakeUpAfterDelay(60000);
		// The system delivers the wake-up alarm to the timer's receiver.
		com.pelvitec.asimov.ocengine.util.WakeUpTimer.getInstance().onReceive(RuntimeEnvironment.getApplication(), new Intent("com.pelvitec.asimov.ocengine.util.WakeUpTimer.alarm"));
		await(() -> ShadowOCEngine.calls.contains("onWakeUp()"));
	}

	@Test
	public void engineBlockReportsStartTheFloatingNoticeWithTheBlockedType() {
		OCEngineService s = start();
		Application app = RuntimeEnvironment.getApplication();
		while (shadowOf(app).getNextStartedService() != null) { }
		s.notifyDataBlocked(1, "com.example.app", "ads.example.com", DataCategory.DATA_CATEGORY_ADS.getCode());
		s.notifySuspiciousCookieBlocked(1, "com.example.app", "t.example.com", "", "uid", 0);
		idle();
		Intent first = shadowOf(app).getNextStartedService(), second = shadowOf(app).getNextStartedService();
		assertEquals("com.pelvitec.vpnui.service.NotifyHeadService", first.getComponent().getClassName());
		assertEquals("Ads", first.getStringExtra("DataType"));
		assertEquals("trackers", second.getStringExtra("DataType"));
	}

	@Test
	public void roamingMobileNetworkReachesEngineAndDataControl() {
		start();
		Application app = RuntimeEnvironment.getApplication();
		android.net.NetworkInfo ni = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED);
		org.robolectric.util.ReflectionHelpers.callInstanceMethod(ni, "setRoaming", org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ni);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertTrue(ShadowOCEngine.calls.toString(), ShadowOCEngine.calls.toString().contains(", true, " + com.pelvitec.asimov.ocengine.receivers.NetworkType.MOBILE_NETWORK_UNKNOWN.ordinal() + ", true, "));
		assertTrue(DataControlMonitor.getInstance().getActiveConditions().contains(DataCondition.ROAMING));
		DataControlMonitor.getInstance().setRoaming(false);
	}

	@Test
	public void destroyTerminatesEngineAndSetsRestartAlarm() {
		start();
		command(new Intent().putExtra("boot_completed", true));
		assertTrue(ShadowOCEngine.calls.toString().contains(", 1, 1, null, null)"));
		// A restart by the system (null intent) is recorded as reason 7 and asks for the fast restart too.
		ctl.get().onStartCommand(null, 0, 3);
		assertTrue(ShadowOCEngine.calls.contains("SetOCEngineLatestRestartReason(7)"));
		command(new Intent());
		OCEngineService.setTerminateOnDestroy();
		long now = System.currentTimeMillis();
		ctl.destroy();
		assertTrue(ShadowOCEngine.calls.contains("terminateOCEngine()"));
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm a = shadowOf(am).getNextScheduledAlarm();
		assertEquals(FakeService.class.getName(), shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
		// A start without a known extra asks for the fast (1 s) restart.
		assertTrue(a.triggerAtTime - now >= 1000 && a.triggerAtTime - now < 3000);
	}
}
