package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelvitec.app.EngineBinding;
import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.vpnui.util.VpnPreferences;

import org.junit.Before;
import org.robolectric.shadows.ShadowVpnService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OCLauncherActivityTest {
	Application app;

	@Before
	public void setUp() throws Exception {
		app = EngineBinding.fresh();
	}

	private Intent launch() throws Exception {
		OCLauncherActivity a = Robolectric.buildActivity(OCLauncherActivity.class).setup().get();
		Intent next = null;
		for (int i = 0; i < 300 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(a).getNextStartedActivity();
			if (next == null) Thread.sleep(10);
		}
		return next;
	}

	@Test
	public void launcherWaitsForServiceStartsEngineAndRoutesByPrefs() throws Exception {
		assertTrue(ServiceApiManager.getInstance().isConnected());
		// first start: intro pages, engine service started
		Intent next = launch();
		assertEquals(FirstInstallScreenActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> "com.pelvitec.asimov.ocengine.FAKESERVICE".equals(i.getAction())));
		// terms agreed, VPN not yet consented: intro again; consented: home
		VpnPreferences.setVpnTermsAgreed(app);
		assertEquals(FirstInstallScreenActivity.class.getName(), launch().getComponent().getClassName());
		ShadowVpnService.setPrepareResult(null);
		assertEquals(HomeScreen.class.getName(), launch().getComponent().getClassName());
		// setup complete, consent lost: the VPN consent is asked, then home
		VpnPreferences.setOcSetupComplete(app);
		ShadowVpnService.setPrepareResult(new Intent("consent"));
		assertEquals("consent", launch().getAction());
	}
}
