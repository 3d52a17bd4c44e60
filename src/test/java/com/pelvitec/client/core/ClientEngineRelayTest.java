package com.pelvitec.client.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import com.pelvitec.asimov.ocengine.OCEngineServiceTest;
import com.pelvitec.asimov.ocengine.ShadowOCEngine;
import com.pelvitec.client.connection.ConnectionEvent;
import com.pelvitec.client.connection.ConnectionManager;
import com.pelvitec.client.core.alarm.Z7AlarmManagerImpl;
import com.pelvitec.client.transport.TransportSettings;
import com.pelvitec.relay.RelayServer;
import com.pelvitec.telemetry.OperationType;
import com.pelvitec.telemetry.RadioAwareState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ClientEngineRelayTest {
	@Rule
	public final RelayStandIns servers = new RelayStandIns();

	private static void waitFor(String what, Callable<Boolean> c) throws Exception {
		OCEngineServiceTest.waitFor(what, 20000, c);
	}

	/** The app's start chain: FakeService, OCEngineService, the engine up; onNativeEngineStartComplete
	 *  starts the client engine and has it connect to the servers.relay. */
	private static ClientEngine startEngine() {
		OCEngineServiceTest.start();
		return ClientEngine.getInstance();
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) ReflectionHelpers.getField(Z7AlarmManagerImpl.getInstance(), "alarmManager"));
	}

	private static ScheduledAlarm alarm(String type) {
		for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
			if (shadowOf(a.operation).getSavedIntent().getData().toString().equals(type)) return a;
		}
		return null;
	}

	/** One process, one engine: a refused registration, a retry, a relay that lost the key, a restart. */
	@Test
	public void registersRetriesAfterRefusalAndAnswersTheChallengeAfterRestart() throws Exception {
		servers.relay.refuseRegistration = true;
		final ClientEngine engine = startEngine();
		final ConnectionManager cm = engine.getConnectionManager();
		waitFor("refusal and retry alarm", () -> servers.relay.events.contains("refused registration") && cm.isDisconnected()
				&& alarm("RELAY_RECONNECT") != null);
		servers.relay.refuseRegistration = false;
		alarms().fireAlarm(alarm("RELAY_RECONNECT"));
		waitFor("registration on retry", () -> cm.isConnected());
		long first = engine.getConnectionParams().getAddress().getValue();
		assertTrue(servers.relay.events.contains("registered " + first));

		// a relay that lost the key refuses the challenge: the registration is dropped, the retry registers anew
		cm.disconnect(ConnectionEvent.DISCONNECT_NO_CONNECTION);
		waitFor("disconnect", () -> cm.isDisconnected());
		servers.relay.forget();
		engine.reconnect();
		waitFor("challenge refusal and retry alarm", () -> servers.relay.events.contains("challenge refused " + first)
				&& cm.isDisconnected() && alarm("RELAY_RECONNECT") != null);
		assertEquals(0, new TransportSettings(ClientEngine.defaultRelayHost, ClientEngine.defaultRelayPort).getAddress().getValue());
		alarms().fireAlarm(alarm("RELAY_RECONNECT"));
		waitFor("new registration", () -> cm.isConnected());
		final long host = engine.getConnectionParams().getAddress().getValue();
		assertTrue(host != first && servers.relay.events.contains("registered " + host));
		// the keys are in the transport settings file: a fresh reader finds the address and key
		TransportSettings stored = new TransportSettings(ClientEngine.defaultRelayHost, ClientEngine.defaultRelayPort);
		assertEquals(host, stored.getAddress().getValue());
		assertArrayEquals(servers.relay.keyOf(host), stored.getEndpointInfo((byte) 0, null).getPublicKey());

		// restart: a new engine reads the stored keys and answers the challenge
		cm.disconnect(ConnectionEvent.DISCONNECT_NO_CONNECTION);
		waitFor("disconnect", () -> cm.isDisconnected());
		final ClientEngine restarted = new ClientEngine();
		restarted.start();
		restarted.reconnect();
		waitFor("registration by challenge", () -> restarted.getConnectionManager().isConnected());
		assertTrue(servers.relay.events.contains("challenge ok " + host));
		assertEquals(2, servers.relay.events.stream().filter(e -> e.startsWith("registered")).count());
		assertEquals("relay-standin", ShadowOCEngine.z7Token);
	}

	/** Keep-alives on the KEEP_ALIVE alarm, echoed by the servers.relay. A relay that drops the client and stays
	 *  away: the next connect (here reconnect(), as OCEngineService calls it) fails and is retried on
	 *  the RELAY_RECONNECT alarm with growing intervals until the relay is back. */
	@Test
	public void keepAliveIsEchoedAndALostRelayIsRetriedWithBackoff() throws Exception {
		final ConnectionManager cm = startEngine().getConnectionManager();
		waitFor("connection, profile acknowledged, keep-alive alarm", () -> cm.isConnected()
				&& servers.relay.events.contains("data 3/3") && !ClientState.isProfileUpdateNeeded() && alarm("KEEP_ALIVE") != null);
		// the link idle for longer than the keep-alive interval, as when the alarm comes due
		long idle = System.currentTimeMillis() - 301000;
		ReflectionHelpers.setField(ReflectionHelpers.getField(cm, "inactivityDetector"), "lastActivity", idle);
		ReflectionHelpers.setField(ReflectionHelpers.getField(cm, "settings"), "lastActivityTime", idle);
		alarms().fireAlarm(alarm("KEEP_ALIVE"));
		waitFor("echo and next keep-alive", () -> servers.relay.events.contains("keepalive") && alarm("KEEP_ALIVE") != null
				&& alarm("KEEP_ALIVE_TIMEOUT") == null);
		// the echo went to the engine's net log as a 2-byte keep-alive from the relay
		assertTrue(ShadowOCEngine.calls.toString().contains(", 2, 0, 0, 0, 0, 0, 127.0.0.1, 7735, "
				+ OperationType.OP_Z7_KEEPALIVE.ordinal() + ","));

		// idle past the inactivity timeout: its alarm marks the link closed, the next connect closes
		// the socket (a teardown logged as radio up) and connects anew
		ReflectionHelpers.setField(ReflectionHelpers.getField(cm, "settings"), "lastActivityTime", System.currentTimeMillis() - 601000);
		alarms().fireAlarm(alarm("INACTIVITY_TIMEOUT"));
		waitFor("inactivity", () -> cm.isDisconnected());
		ClientEngine.getInstance().reconnect();
		waitFor("new link", () -> cm.isConnected() && servers.relay.events.contains("closed"));
		assertTrue(ShadowOCEngine.calls.stream().anyMatch(c -> c.contains("127.0.0.1, 7735, " + OperationType.OP_Z7_CONNECTION_TEARDOWN.ordinal() + ",")
				&& c.endsWith(", 0, " + RadioAwareState.RADIO_AWARE_RADIO_UP.ordinal() + ")")));

		servers.relay.stop();
		waitFor("drop noticed", () -> cm.isDisconnected() && alarm("KEEP_ALIVE") == null);
		ClientEngine.getInstance().reconnect();
		waitFor("first retry", () -> alarm("RELAY_RECONNECT") != null);
		assertEquals(30000, alarm("RELAY_RECONNECT").triggerAtTime - System.currentTimeMillis(), 1000);
		alarms().fireAlarm(alarm("RELAY_RECONNECT"));
		waitFor("second retry", () -> alarm("RELAY_RECONNECT") != null
				&& alarm("RELAY_RECONNECT").triggerAtTime - System.currentTimeMillis() > 60000);
		assertEquals(195000, alarm("RELAY_RECONNECT").triggerAtTime - System.currentTimeMillis(), 1000);

		// back, but without the old registration: the challenge is refused, the next retry registers
		servers.relay = new RelayServer(ClientEngine.defaultRelayPort).start();
		alarms().fireAlarm(alarm("RELAY_RECONNECT"));
		waitFor("refused challenge and retry", () -> servers.relay.events.toString().contains("challenge refused")
				&& cm.isDisconnected() && alarm("RELAY_RECONNECT") != null);
		alarms().fireAlarm(alarm("RELAY_RECONNECT"));
		waitFor("connected again", () -> cm.isConnected());
	}
}
