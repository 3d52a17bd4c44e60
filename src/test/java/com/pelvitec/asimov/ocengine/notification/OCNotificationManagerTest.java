package com.pelvitec.asimov.ocengine.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.pelvitec.asimov.ocengine.OCEngineServiceTest;
import com.pelvitec.asimov.ocengine.ShadowOCEngine;
import com.pelvitec.asimov.ocengine.datacontrol.DataControl;
import com.pelvitec.asimov.ocengine.datacontrol.DataControlMonitor;
import com.pelvitec.vpnui.util.VpnPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class OCNotificationManagerTest {
	static String title(Context c) {
		Notification n = shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123);
		return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
	}

	@Test
	public void notification123FollowsSetupAndPlanState() throws Exception {
		ShadowOCEngine.reset();
		ShadowVpnService.setPrepareResult(null); // VPN consent given; this host has no interface for the tun (reason 6)
		OCEngineServiceTest.start();
		OCNotificationManager nm = OCNotificationManager.getInstance();
		Context c = nm.context;
		OCEngineServiceTest.await(() -> {
			OCEngineServiceTest.idle();
			return c.getSharedPreferences(c.getPackageName(), 0).getInt("KEY_LATEST_DISABLE_REASON", 0) == 6;
		});
		OCEngineServiceTest.idle();
		nm.handle();
		assertEquals("Open Channel OFF", title(c));
		VpnPreferences.setOcSetupComplete(c);
		DataControl.getInstance().setHighThreshold(80);
		DataControl.getInstance().setLowThreshold(50);
		DataControl.getInstance().setMonthlyLimit(1000);
		DataControlMonitor.getInstance().setPlanOffset(900);
		assertEquals("Warning: Over 80% of data plan", title(c));
		DataControlMonitor.getInstance().setPlanOffset(600);
		assertEquals("Warning: Over 50% of data plan", title(c));
		DataControlMonitor.getInstance().setPlanOffset(0);
		assertEquals("Open channel OFF", title(c)); // no warning left: the info notice, network not supported
		DataControl.getInstance().setMonthlyLimit(-1);
	}
}
