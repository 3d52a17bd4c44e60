package com.pelvitec.client.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.os.Looper;

import com.pelvitec.asimov.ocengine.OCEngineServiceTest;
import com.pelvitec.asimov.ocengine.ShadowOCEngine;
import com.pelvitec.client.connection.ConnectionEvent;
import com.pelvitec.client.connection.ConnectionManager;
import com.pelvitec.client.core.alarm.Z7AlarmManagerImpl;
import com.pelvitec.client.transport.TransportSettings;
import com.pelvitec.client.validation.MsisdnValidationServer;
import com.pelvitec.oc.R;
import com.pelvitec.relay.RelayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ClientEngineRelayTest {
	private RelayServer relay;
	private MsisdnValidationServer validation;

	@Before
	public void setUp() throws Exception {
		ShadowOCEngine.reset();
		Application app = RuntimeEnvironment.getApplication();
		relay = new RelayServer(app.getResources().getInteger(R.integer.general_relay_port)).start();
		validation = new MsisdnValidationServer(7737, "15550100");
		validation.start();
	}

	@After
	public void tearDown() {
		relay.stop();
		validation.stop();
	}

	private static void waitFor(String what, Callable<Boolean> c) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!c.call()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** The app's start chain: FakeService, OCEngineService, the engine up; onNativeEngineStartComplete
	 *  starts the client engine and has it connect to the relay. */
	private static ClientEngine startEngine() {
		OCEngineServiceTest.start();
		return ClientEngine.getInstance();
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) ReflectionHelpers.getField(Z7AlarmManagerImpl.getInstance(), "alarmManager"));
	}

	private static ScheduledAlarm alarm(String type) {
		for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
			if (shadowOf(a.operation).getSavedIntent().getData().toString().contains(type)) return a;
		}
		return null;
	}

	/** One process, one engine: a refused registration, a retry, a relay that lost the key, a restart. */
	@Test
	public void registersRetriesAfterRefusalAndAnswersTheChallengeAfterRestart() throws Exception {
		relay.refuseRegistration = true;
		final ClientEngine engine = startEngine();
		final ConnectionManager cm = engine.getConnectionManager();
		waitFor("refusal and retry alarm", () -> relay.events.contains("refused registration") && cm.isDisconnected()
				&& alarm("RELAY_RECONNECT") != null);
		relay.refuseRegistration = false;
		alarms().fireAlarm(alarm("RELAY_RECONNECT"));
		waitFor("registration on retry", () -> cm.isConnected());
		long first = engine.getConnectionParams().getAddress().getValue();
		assertTrue(relay.events.contains("registered " + first));

		// a relay that lost the key refuses the challenge: the registration is dropped, the retry registers anew
		cm.disconnect(ConnectionEvent.DISCONNECT_NO_CONNECTION);
		waitFor("disconnect", () -> cm.isDisconnected());
		relay.forget();
		engine.reconnect();
		waitFor("challenge refusal and retry alarm", () -> relay.events.contains("challenge refused " + first)
				&& cm.isDisconnected() && alarm("RELAY_RECONNECT") != null);
		assertEquals(0, new TransportSettings(ClientEngine.defaultRelayHost, ClientEngine.defaultRelayPort).getAddress().getValue());
		alarms().fireAlarm(alarm("RELAY_RECONNECT"));
		waitFor("new registration", () -> cm.isConnected());
		final long host = engine.getConnectionParams().getAddress().getValue();
		assertTrue(host != first && relay.events.contains("registered " + host));
		// the keys are in the transport settings file: a fresh reader finds the address and key
		TransportSettings stored = new TransportSettings(ClientEngine.defaultRelayHost, ClientEngine.defaultRelayPort);
		assertEquals(host, stored.getAddress().getValue());
		assertArrayEquals(relay.keyOf(host), stored.getEndpointInfo((byte) 0, null).getPublicKey());

		// restart: a new engine reads the stored keys and answers the challenge
		cm.disconnect(ConnectionEvent.DISCONNECT_NO_CONNECTION);
		waitFor("disconnect", () -> cm.isDisconnected());
		final ClientEngine restarted = new ClientEngine();
		restarted.start();
		restarted.reconnect();
		waitFor("registration by challenge", () -> restarted.getConnectionManager().isConnected());
		assertTrue(relay.events.contains("challenge ok " + host));
		assertEquals(2, relay.events.stream().filter(e -> e.startsWith("registered")).count());
		assertEquals("relay-standin", ShadowOCEngine.z7Token);
	}
}
