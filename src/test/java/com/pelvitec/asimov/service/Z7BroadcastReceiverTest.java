package com.pelvitec.asimov.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.pelvitec.asimov.ocengine.FakeService;
import com.pelvitec.asimov.ocengine.OCEngineService;
import com.pelvitec.client.core.PreferenceStore;
import com.pelvitec.vpnui.activity.PrepareVPNAfterReboot;
import com.pelvitec.vpnui.util.VpnPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class Z7BroadcastReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Broadcasts as the system does (to the manifest receiver) and answers the service it started. */
	private Intent send(Intent broadcast) {
		while (shadowOf(app).getNextStartedService() != null) { }
		app.sendBroadcast(broadcast);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	/**
	 * Robolectric registers the manifest's filters without their data scheme, so broadcasts with a
	 * package: URI go straight to the manifest's receiver.
	 */
	private Intent sendPackage(Intent broadcast) {
		while (shadowOf(app).getNextStartedService() != null) { }
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			if (w.broadcastReceiver instanceof Z7BroadcastReceiver)
				w.broadcastReceiver.onReceive(app, broadcast);
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void broadcastsStartAndStopTheEngineServiceWithTheirExtras() {
		String own = app.getPackageName();
		Intent i = sendPackage(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.a")).putExtra(Intent.EXTRA_UID, 10077));
		assertEquals(FakeService.class.getName(), i.getComponent().getClassName());
		assertEquals(Intent.ACTION_PACKAGE_ADDED, i.getStringExtra("pkg_action_payload"));
		assertEquals("com.example.a", i.getStringExtra("pkg_name"));
		assertEquals(10077, i.getIntExtra(Intent.EXTRA_UID, 0));
		assertTrue(sendPackage(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + own))).getBooleanExtra("pkg_reinstall", false));
		assertNull(sendPackage(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.a"))));
		assertEquals(FakeService.class.getName(), send(new Intent("android.intent.action.OC_ENGINE")).getComponent().getClassName());
		assertNull(send(new Intent("android.intent.action.OC_ENGINE_STOP")));
		assertEquals(FakeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(0, send(new Intent("android.intent.action.OC_TERMINATE")).getIntExtra("external_run", -1));
		i = send(new Intent("android.intent.action.OC_CONFIGURE").putExtra("debug_collect", 1));
		assertTrue(i.getBooleanExtra("external_set", false) && i.getIntExtra("debug_collect", 0) == 1);
		// After a boot that asks to reconnect the VPN, the permission screen opens again.
		VpnPreferences.setVpnPermissionDialogHandled(app, true);
		assertTrue(send(new Intent(Intent.ACTION_BOOT_COMPLETED)).getBooleanExtra("boot_completed", false));
		assertFalse(VpnPreferences.isVpnPermissionDialogHandled(app));
		assertEquals(PrepareVPNAfterReboot.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(send(new Intent("android.intent.action.QUICKBOOT_POWERON")).getBooleanExtra("boot_completed", false));
		// SMS statuses are only logged: a delivery report (GSM status report PDU, status 0).
		byte[] pdu = { 0, 6, 1, 11, (byte) 0x91, 0x51, 0x55, 0x05, 0x10, 0x00, (byte) 0xF0, 0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0,
				0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0, 0 };
		assertNull(send(new Intent("com.pelvitec.asimov.VALIDATION_SMS_DELIVERY_STATUS").putExtra("pdu", pdu)));
		assertTrue(ShadowLog.getLogs().toString().contains("Validation sms successfully delivered"));

		// A running engine service gets the start itself, marked as from FakeService.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, OCEngineService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		// Stopped by an external command, only OC_RECOVER gets through.
		PreferenceStore.putBoolean("stop_by_external_cmd", true);
		assertNull(send(new Intent("android.intent.action.OC_ENGINE")));
		i = send(new Intent("android.intent.action.OC_RECOVER"));
		assertEquals(OCEngineService.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("fakeservice", false));
		assertEquals(1, i.getIntExtra("external_run", -1));
	}
}
