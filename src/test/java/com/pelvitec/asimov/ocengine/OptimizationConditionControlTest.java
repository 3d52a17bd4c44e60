package com.pelvitec.asimov.ocengine;

import static com.pelvitec.asimov.ocengine.OCEngineServiceTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The optimization window (alarms of OptimizationPeriodTimer) and the battery rule, started with the
 * VPN service at engine start, open and close the engine's tun. This host can't establish a tun
 * (see OCVPNServiceTunnelTest), so the tun the system would give is a pipe.
 */
@RunWith(RobolectricTestRunner.class)
public class OptimizationConditionControlTest {
	static final String NOTIFY = "com.pelvitec.asimov.ocengine.vpnservice.notify";

	static List<String> statuses() {
		List<String> s = new ArrayList<String>();
		for (Intent x : new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()))
			if (NOTIFY.equals(x.getAction())) s.add(x.getIntExtra("vpn_status", -1) + "/" + x.getIntExtra("disable_reason", 0));
		return s;
	}

	/** The system delivers the window timer's alarm. */
	static void fireWindowAlarm() throws Exception {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			if ("com.pelvitec.asimov.ocengine.OptimizationPeriodTimer".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				a.operation.send();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no window alarm");
	}

	@Test
	public void windowAndBatteryRuleOpenAndCloseTheTunnel() throws Exception {
		TimeZone tz = TimeZone.getDefault();
		long day = 86400000L, offset = (12 * 3600000L - System.currentTimeMillis() % day + day) % day;
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "noon")); // local time 12:00
		try {
			ShadowOCEngine.reset();
			OptimizationConditionControl.saveOptTime(8, 0, 17, 0);
			OptimizationConditionControl.saveBatteryLevel(30);
			ShadowVpnService.setPrepareResult(null); // the user gave VPN consent
			OCVPNService vpn = OCEngineServiceTest.start().vpnService;
			// The engine's dispatcher asked for its tun; with no interface on this host it can't be made.
			await(() -> vpn.dispatcherId == ShadowOCEngine.VPN_DISPATCHER_ID && statuses().contains("2/6"));
			Application app = RuntimeEnvironment.getApplication();
			app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 90)
					.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
			shadowOf(Looper.getMainLooper()).idle();
			vpn.vpnInterface = ParcelFileDescriptor.createPipe()[0];
			fireWindowAlarm(); // 12:00 is inside the window: optimization on
			await(() -> vpn.vpnOpened);
			fireWindowAlarm(); // the window ends: the tun closes, no optimization condition (3)
			await(() -> !vpn.vpnOpened && vpn.vpnInterface == null && statuses().contains("2/3"));
			assertTrue(ShadowOCEngine.calls.contains("startVPNDisabledFailover(" + ShadowOCEngine.VPN_DISPATCHER_ID + ")"));
			vpn.vpnInterface = ParcelFileDescriptor.createPipe()[0];
			// Unplugged below the saved 30 %, the battery rule opens the tun again.
			app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 20));
			shadowOf(Looper.getMainLooper()).idle();
			await(() -> vpn.vpnOpened);
			assertEquals(ShadowOCEngine.VPN_DISPATCHER_ID, vpn.dispatcherId);
		} finally {
			TimeZone.setDefault(tz);
		}
	}
}
