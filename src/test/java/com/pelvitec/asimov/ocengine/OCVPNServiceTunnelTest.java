package com.pelvitec.asimov.ocengine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import com.pelvitec.asimov.shell.OCShellCommand;
import com.pelvitec.asimov.shell.ShellExecutor;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.oc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The VPN service's tunnel tasks on its own handler thread and the status broadcasts the UI listens
 * for. VpnService.Builder can't establish a tun on this host (no rmnet/wlan interface; Robolectric's
 * Builder.addAddress needs libcore's InetAddress.parseNumericAddress), so an open tun is given as a pipe.
 */
@RunWith(RobolectricTestRunner.class)
public class OCVPNServiceTunnelTest {
	static final String NOTIFY = "com.pelvitec.asimov.ocengine.vpnservice.notify";
	Application app;
	OCVPNService service;

	@Before
	public void create() {
		ShadowOCEngine.reset();
		app = RuntimeEnvironment.getApplication();
		AppContext.appContext = app; // AppContext.init keeps the first test's Application
		service = Robolectric.buildService(OCVPNService.class).create().get();
	}

	/** Waits for the n-th status broadcast and returns "status/reason". */
	private String status(int n) throws InterruptedException {
		List<Intent> sent = new ArrayList<Intent>();
		for (int i = 0; i < 500 && sent.size() < n; i++, Thread.sleep(10)) {
			sent.clear();
			for (Intent x : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents())) if (NOTIFY.equals(x.getAction())) sent.add(x);
		}
		Intent x = sent.get(n - 1);
		return x.getIntExtra("vpn_status", -1) + "/" + x.getIntExtra("disable_reason", 0);
	}

	private void await(String call, int n) throws InterruptedException {
		for (int i = 0; i < 500 && ShadowOCEngine.calls.stream().filter(c -> c.startsWith(call)).count() < n; i++) Thread.sleep(10);
	}

	@Test
	public void openTaskHandsTheOpenTunToTheEngineAndCloseTaskClosesIt() throws Exception {
		ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
		service.vpnInterface = pipe[0];
		service.vpnOpened = true;
		service.postOpenVpnTun(42L, true);
		assertEquals("1/0", status(1));
		await("onVPNTunOpened", 1);
		assertEquals(42L, service.dispatcherId);
		assertEquals(42L, ShadowOCEngine.tunId);
		assertEquals(pipe[0].getFd(), ShadowOCEngine.tunFd);

		service.postCloseVpnTun(1, false);
		await("startVPNDisabledFailover(42)", 1);
		service.wakeWaiters(); // the engine's shutdownVpnTunnel
		assertEquals("2/1", status(2));
		await("reportZ7ServiceLog(", 2); // sent after the broadcast and the prefs
		assertNull(service.vpnInterface);
		assertFalse(service.vpnOpened);
		SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
		assertEquals(2, prefs.getInt("KEY_LATEST_VPN_STATUS", 0));
		assertEquals(1, prefs.getInt("KEY_LATEST_DISABLE_REASON", 0));
	}

	@Test
	public void openWithoutConsentOrInterfaceReportsWhyAndRevokeCloses() throws Exception {
		service.postOpenVpnTun(0L, false); // no dispatcher yet: nothing happens
		// The engine service's bind with its dispatcher id opens the tun; consent not given yet.
		assertTrue(service.onBind(new Intent("com.pelvitec.asimov.ocengine.OCVPNService").putExtra("KEY_DISPATCHER_ID", 7L)) instanceof ServiceBinder);
		assertEquals("2/4", status(1));
		assertEquals(7L, service.dispatcherId);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(R.string.info_enable_oc));
		ShadowVpnService.setPrepareResult(null); // consent given; this host has no rmnet/wlan interface
		service.postOpenVpnTun(7L, false);
		assertEquals("2/6", status(2));
		service.onRevoke();
		assertEquals("2/4", status(3));
		await("reportZ7ServiceLog(", 3);
		assertTrue(ShadowOCEngine.calls.toString().contains(", 2, 3, 6, null)")); // PROXY ENDED, reason 6
	}

	/** The network dumps around establish run through ShellExecutor: long output must not hang it. */
	@Test
	public void shellCommandsReadLongOutputAndReportAFailedStart() throws Exception {
		FutureTask<String> run = new FutureTask<String>(() -> ShellExecutor.execAndReadOutput(
				Arrays.asList("sh", "-c", "head -c 200000 /dev/zero | tr '\\0' x; echo done >&2")));
		new Thread(run).start();
		String out = run.get(30, TimeUnit.SECONDS);
		assertTrue(out.length() > 200000 && out.endsWith("done\n"));
		OCShellCommand missing = new OCShellCommand();
		missing.addCommand(new String[] { "/nonexistent/command" }, "not installed");
		assertFalse(ShellExecutor.runCommand(missing));
	}
}
