package com.pelvitec.client.validation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelvitec.asimov.ocengine.OCEngineServiceTest;
import com.pelvitec.asimov.ocengine.ShadowOCEngine;
import com.pelvitec.client.connection.ConnectionManager;
import com.pelvitec.client.core.ClientEngine;
import com.pelvitec.client.core.alarm.Z7AlarmManagerImpl;
import com.pelvitec.oc.R;
import com.pelvitec.relay.RelayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class MsisdnValidationTimeoutTest {

	/** A validation server that takes the request and never answers: the MSISDN_TIMEOUT alarm ends the
	 *  connection, drops the validation data and tells the engine service that validation failed. */
	@Test
	public void validationTimesOutOnItsAlarm() throws Exception {
		ShadowOCEngine.reset();
		Application app = RuntimeEnvironment.getApplication();
		RelayServer relay = new RelayServer(app.getResources().getInteger(R.integer.general_relay_port)).start();
		try (ServerSocket silent = new ServerSocket()) {
			silent.setReuseAddress(true);
			silent.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 7737));
			OCEngineServiceTest.start();
			ConnectionManager cm = ClientEngine.getInstance().getConnectionManager();
			ShadowAlarmManager alarms = shadowOf((AlarmManager) ReflectionHelpers.getField(Z7AlarmManagerImpl.getInstance(), "alarmManager"));
			ScheduledAlarm timeout = null;
			Intent reported = null;
			for (long end = System.currentTimeMillis() + 20000; reported == null || !cm.isDisconnected(); Thread.sleep(50)) {
				if (System.currentTimeMillis() > end) fail("no validation timeout: " + relay.events);
				shadowOf(Looper.getMainLooper()).idle();
				for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
					if (timeout == null && "MSISDN_TIMEOUT".equals(shadowOf(a.operation).getSavedIntent().getDataString())) {
						alarms.fireAlarm(timeout = a);
					}
				}
				for (Intent i; timeout != null && (i = shadowOf(app).getNextStartedService()) != null;) {
					if (i.hasExtra("msisdn_validation")) reported = i;
				}
			}
			assertFalse(reported.getBooleanExtra("msisdn_validation", true));
			assertNull(ValidationSettings.getStoredMsisdn());
		} finally {
			relay.stop();
		}
	}
}
