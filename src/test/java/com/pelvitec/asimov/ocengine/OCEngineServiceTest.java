package com.pelvitec.asimov.ocengine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.pelvitec.asimov.update.poll.DiedMonitorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OCEngineServiceTest {
	@Before
	public void setUp() {
		ShadowOCEngine.reset();
	}

	/** Starts FakeService as the app does and runs the OCEngineService it forwards to until the engine is up. */
	static OCEngineService start() {
		// The system answers OCEngineService's binds with the bound services' own binders.
		Application app = RuntimeEnvironment.getApplication();
		bind(new Intent(app, OCVPNService.class).setAction("com.pelvitec.asimov.ocengine.OCVPNService"), OCVPNService.class);
		bind(new Intent("com.pelvitec.asimov.action.DIEDMONITOR_START").setPackage(app.getPackageName()), DiedMonitorService.class);
		Robolectric.buildService(FakeService.class, new Intent("com.pelvitec.asimov.ocengine.FAKESERVICE")).create().startCommand(0, 1);
		Intent fwd = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		OCEngineService s = Robolectric.buildService(OCEngineService.class, fwd).create().startCommand(0, 1).get();
		idle(s);
		return s;
	}

	static <T extends Service> T bind(Intent b, Class<T> c) {
		T svc = Robolectric.buildService(c, b).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(b, new ComponentName(svc, c), svc.onBind(b));
		return svc;
	}

	static void idle(OCEngineService s) {
		Looper l = s.engineHandler.getHandler().getLooper();
		for (int i = 0; i < 3; i++) {
			shadowOf(l).idle();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void fakeServiceStartReachesNativeEngineStartComplete() {
		OCEngineService s = start();
		assertTrue(ShadowOCEngine.started);
		assertTrue(s.ocEngineStarted);
		assertTrue(ShadowOCEngine.calls.contains("onInit()"));
	}
}
