package com.pelvitec.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.asimov.ocengine.OCEngineService;
import com.pelvitec.asimov.ocengine.OCEngineServiceTest;
import com.pelvitec.asimov.ocengine.ShadowOCEngine;
import com.pelvitec.asimov.update.downloader.DownloaderService;
import com.pelvitec.client.validation.ValidationSettings;
import com.pelvitec.crypto.CryptoUtil;
import com.pelvitec.util.IntKeyedMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

/** The client engine's services over the relay stand-in, each from the entry point the app gives it. */
@RunWith(RobolectricTestRunner.class)
public class ClientServicesTest {
	private Application app;
	@Rule
	public final RelayStandIns servers = new RelayStandIns();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// on Wi-Fi, so queued tasks go out without waiting for the mobile radio
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
	}

	private static void waitFor(String what, Callable<Boolean> c) throws Exception {
		OCEngineServiceTest.waitFor(what, 20000, c);
	}

	/** The started service with that action, or the one carrying that extra, null when none. */
	private Intent started(String action, String extra) {
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (action != null && action.equals(i.getAction()) || extra != null && i.hasExtra(extra)) return i;
		}
		return null;
	}

	/** Validation over HTTP, profile, auth token, MSISDN by relay RPC, upgrade push, package change. */
	@Test
	public void servicesRunOverTheRelay() throws Exception {
		OCEngineService service = OCEngineServiceTest.start();
		final ClientEngine engine = ClientEngine.getInstance();
		waitFor("connection", () -> engine.getConnectionManager().isConnected());
		final long host = engine.getConnectionParams().getAddress().getValue();

		// validated over HTTP with the client's token; the number is stored and the engine service told
		assertTrue(servers.validation.getTokens().contains(CryptoUtil.encodeXoredToken(engine.getConnectionParams().getAddress())));
		assertEquals("15550100", ValidationSettings.getStoredMsisdn());
		final Intent[] holder = new Intent[1];
		waitFor("validation reported", () -> (holder[0] = started(null, "msisdn_validation")) != null);
		assertTrue(holder[0].getBooleanExtra("msisdn_validation", false));

		// the profile queued at start goes out once connected; its ACK clears the flag
		waitFor("profile sent", () -> servers.relay.events.contains("data 3/3") && !ClientState.isProfileUpdateNeeded());

		OCEngine.updateZ7Token();
		waitFor("auth token", () -> servers.relay.tokenOf(host) != null && servers.relay.tokenOf(host).equals(ShadowOCEngine.z7Token));

		IntKeyedMap rpc = new IntKeyedMap();
		rpc.put(26, "15550199");
		servers.relay.sendData(3, 8, rpc);
		waitFor("MSISDN by relay RPC", () -> "15550199".equals(ValidationSettings.getStoredMsisdn()));

		IntKeyedMap push = new IntKeyedMap();
		push.put(0, "http://127.0.0.1:7738/oc.apk");
		servers.relay.sendData(7, 3, push);
		waitFor("download started", () -> (holder[0] = started("com.pelvitec.asimov.DOWNLOAD_PACKAGE", null)) != null);
		assertEquals(DownloaderService.class.getName(), holder[0].getComponent().getClassName());
		assertEquals("http://127.0.0.1:7738/oc.apk", holder[0].getDataString());
		assertTrue(holder[0].getBooleanExtra("force_download", false));

		service.onStartCommand(new Intent().putExtra("pkg_action_payload", Intent.ACTION_PACKAGE_REPLACED)
				.putExtra("pkg_name", "com.example.z").putExtra(Intent.EXTRA_UID, 10101), 0, 3);
		OCEngineServiceTest.idle();
		waitFor("package monitor", () -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("Package Updated: com.example.z")));
		assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.tag.endsWith("PackageMonitor") && l.msg.contains("error:")));
	}
}
