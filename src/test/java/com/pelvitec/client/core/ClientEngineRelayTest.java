package com.pelvitec.client.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.pelvitec.asimov.ocengine.OCEngineService;
import com.pelvitec.asimov.ocengine.OCVPNService;
import com.pelvitec.asimov.ocengine.ShadowOCEngine;
import com.pelvitec.client.connection.ConnectionEvent;
import com.pelvitec.client.transport.TransportSettings;
import com.pelvitec.client.validation.MsisdnValidationServer;
import com.pelvitec.oc.R;
import com.pelvitec.relay.RelayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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
		// the system binds OCVPNService for OCEngineService: Robolectric needs the binder it hands out
		OCVPNService vpn = Robolectric.setupService(OCVPNService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OCVPNService.class),
				vpn.onBind(new Intent(app, OCVPNService.class).setAction("com.pelvitec.asimov.ocengine.OCVPNService")));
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

	@Test
	public void registersOnFirstRunThenByChallengeResponseAfterRestart() throws Exception {
		OCEngineService service = Robolectric.buildService(OCEngineService.class).create().get();
		// its init task stops at the install, the engine's assets not being in this tree: the start
		// chain goes on from where the task hands over after a good install
		waitFor("install", () -> ShadowOCEngine.calls.contains("SetOCEngineLatestRestartReason(7)"));
		ReflectionHelpers.callStaticMethod(OCEngineService.class, "startClient", ClassParameter.from(OCEngineService.class, service));
		final ClientEngine engine = ClientEngine.getInstance();
		// ClientEngine.start() has run (client-only: the profile goes to the engine log) and the VPN
		// service is bound, whose protect() the relay socket needs
		waitFor("engine start", () -> ShadowOCEngine.calls.stream().anyMatch(c -> c.startsWith("reportZ7SystemLog"))
				&& ReflectionHelpers.getField(service, "vpnService") != null);
		engine.reconnect();
		waitFor("first registration", () -> engine.getConnectionManager().isConnected());
		long host = engine.getConnectionParams().getAddress().getValue();
		assertTrue(relay.events.contains("registered " + host));
		assertEquals(1, validation.getTokens().size());
		// the keys are in the transport settings file: a fresh reader finds the address and key
		TransportSettings stored = new TransportSettings(ClientEngine.defaultRelayHost, ClientEngine.defaultRelayPort);
		assertEquals(host, stored.getAddress().getValue());
		assertArrayEquals(relay.keyOf(host), stored.getEndpointInfo((byte) 0, null).getPublicKey());

		// restart: a new engine reads the stored keys and answers the challenge
		engine.getConnectionManager().disconnect(ConnectionEvent.DISCONNECT_NO_CONNECTION);
		waitFor("disconnect", () -> engine.getConnectionManager().isDisconnected());
		final ClientEngine restarted = new ClientEngine();
		restarted.start();
		restarted.reconnect();
		waitFor("registration by challenge", () -> restarted.getConnectionManager().isConnected());
		assertTrue(relay.events.contains("challenge ok " + host));
		assertEquals(1, relay.events.stream().filter(e -> e.startsWith("registered")).count());
		assertEquals("relay-standin", ShadowOCEngine.z7Token);
	}

}
