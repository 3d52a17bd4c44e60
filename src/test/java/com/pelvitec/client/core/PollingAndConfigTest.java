package com.pelvitec.client.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.asimov.ocengine.OCEngineServiceTest;
import com.pelvitec.asimov.ocengine.ShadowOCEngine;
import com.pelvitec.client.connection.ConnectionManager;
import com.pelvitec.util.IntKeyedMap;
import com.pelvitec.util.ObjectSerializer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Poll service 288 and configuration service 297 between the client engine and the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PollingAndConfigTest {
	@Rule
	public final RelayStandIns servers = new RelayStandIns();

	private static void waitFor(String what, Callable<Boolean> c) throws Exception {
		OCEngineServiceTest.waitFor(what, 60000, c);
	}

	private static void waitForEngineCall(String call) throws Exception {
		waitFor(call, () -> ShadowOCEngine.calls.contains(call));
	}

	/**
	 * One engine (statics live on within the class): polling, then configuration.
	 * Polling: start, an invalidation with cache fetched in 1 MiB chunks into the file the engine
	 * names, then encrypted content decrypted into it, stop. Configuration: delta, schema, major schema change, full resync, forced reconnect.
	 */
	@Test
	public void pollingAndConfigurationOverTheRelay() throws Exception {
		OCEngineServiceTest.start();
		ConnectionManager cm = ClientEngine.getInstance().getConnectionManager();
		waitFor("connection", () -> cm.isConnected());

		int id = OCEngine.startPolling(4242, "com.example.mail", "http://mail.example.test/inbox?since=1", "GET", null,
				null, "Accept: */*", null, 0, 60, 0, 0, 0, 0, null, false, 0, null, false, null);
		assertEquals(4242, id);
		waitForEngineCall("subscriptionStatusChanged(4242, 1, 0, false)"); // POLLING
		assertTrue(servers.relay.events.contains("start poll 4242 com.example.mail"));

		// just over one chunk (1 MiB); loopback moves it slowly to the client's 8 KB receive buffer
		byte[] content = new byte[1048576 + 1000];
		new Random(1).nextBytes(content);
		assertTrue(servers.relay.invalidate(4242, content));
		// INVALIDATED_W_CACHE with the size as the relay rounds it (11 units of 100 000 bytes, less one)
		waitForEngineCall("subscriptionStatusChanged(4242, 5, 1099999, false)");
		assertTrue(servers.relay.await("ack 288/1006", 0, 20000));
		// the engine asks for the content it was offered
		assertTrue(OCEngine.getSubscriptionCache(4242));
		waitFor("cached data", () -> ShadowOCEngine.calls.stream().anyMatch(c -> c.startsWith("subscriptionCacheReceived(4242,")));
		assertArrayEquals(content, Files.readAllBytes(Paths.get(ShadowOCEngine.cacheFiles.get(4242))));
		assertTrue(servers.relay.events.contains("cached data 4242 0") && servers.relay.events.contains("cached data 4242 1048576"));
		// encrypted content: the server seals each 8176-byte piece apart (8192 bytes, AES/CBC), the client opens them
		ShadowOCEngine.cacheKey = Arrays.copyOf(content, 16);
		ShadowOCEngine.cacheIv = Arrays.copyOfRange(content, 16, 32);
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ShadowOCEngine.cacheKey, "AES"), new IvParameterSpec(ShadowOCEngine.cacheIv));
		byte[] plain = Arrays.copyOf(content, 8176 * 2 + 100);
		ByteArrayOutputStream sealed = new ByteArrayOutputStream();
		for (int i = 0; i < plain.length; i += 8176) {
			sealed.write(aes.doFinal(plain, i, Math.min(8176, plain.length - i)));
		}
		assertTrue(servers.relay.invalidate(4242, sealed.toByteArray()));
		waitForEngineCall("subscriptionStatusChanged(4242, 5, 99999, false)");
		assertTrue(OCEngine.getSubscriptionCache(4242));
		waitFor("sealed data", () -> ShadowOCEngine.calls.stream().filter(c -> c.startsWith("subscriptionCacheReceived(4242,")).count() == 2);
		assertArrayEquals(plain, Files.readAllBytes(Paths.get(ShadowOCEngine.cacheFiles.get(4242))));

		OCEngine.stopPolling(4242);
		assertTrue(servers.relay.await("stop poll 4242", 0, 20000));
		waitForEngineCall("subscriptionStatusChanged(4242, 4, 0, false)"); // DELETE_PENDING
		assertFalse(servers.relay.invalidate(4242, null));

		servers.relay.pushConfiguration(7, "delta-7".getBytes());
		assertTrue(servers.relay.await("ack 297/1", 0, 20000));
		waitFor("delta", () -> !ShadowOCEngine.configDeltas.isEmpty());
		assertEquals(7, (int) ShadowOCEngine.configDeltaIds.get(0));
		assertArrayEquals("delta-7".getBytes(), ShadowOCEngine.configDeltas.get(0));

		servers.relay.pushSchema("2.10.3", "schema".getBytes());
		assertTrue(servers.relay.await("ack 297/4", 0, 20000));
		waitFor("schema", () -> !ShadowOCEngine.configSchemas.isEmpty());
		assertArrayEquals(new int[] {2, 10, 3}, ShadowOCEngine.removedSchemas.get(0));
		assertArrayEquals("schema".getBytes(), ShadowOCEngine.configSchemas.get(0));

		servers.relay.pushMajorSchemaChange();
		assertTrue(servers.relay.await("ack 297/5", 0, 20000));
		waitFor("package download", () -> shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
				.anyMatch(i -> "com.pelvitec.asimov.DOWNLOAD_PACKAGE".equals(i.getAction())));

		// on mobile a resync waits for the radio: the engine reports it up, then asks; the relay
		// answers and sends the whole configuration again
		OCEngine.onDormancyStateChange(false);
		OCEngine.sendConfigurationFullResync();
		waitFor("full configuration", () -> ShadowOCEngine.configDeltas.size() == 2);
		assertTrue(servers.relay.events.contains("full resync"));
		assertArrayEquals("delta-7".getBytes(), ShadowOCEngine.configDeltas.get(1));

		servers.relay.pushReconnect(1);
		assertTrue(servers.relay.await("connected", 1, 20000));
		waitFor("reconnection", () -> cm.isConnected());

		// a body value of a class outside java.lang, java.util and the app's is not read back
		IntKeyedMap body = new IntKeyedMap();
		body.put(1, new java.io.File("delta-7"));
		try {
			ObjectSerializer.deserialize(ObjectSerializer.serialize(body));
			fail();
		} catch (InvalidClassException expected) {
		}
	}
}
