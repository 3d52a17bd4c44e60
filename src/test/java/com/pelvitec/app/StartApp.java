package com.pelvitec.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelvitec.asimov.control.OcInstallState;
import com.pelvitec.asimov.ocengine.OCEngineServiceTest;
import com.pelvitec.client.connection.ConnectionManager;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.client.core.ClientEngine;
import com.pelvitec.client.validation.MsisdnValidationServer;
import com.pelvitec.oc.R;
import com.pelvitec.relay.RelayServer;
import com.pelvitec.vpnui.activity.OCLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric, the host, creates the Application from the manifest as Android does.
 * Then it starts the relay stand-in and OCEngineService as the app does, through FakeService and the MSISDN
 * validation stand-ins (the client engine connects, registers and validates), and opens the launcher.
 * Run it with `mvn -B test -Dtest=StartApp`; it prints what it did.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("Application started: " + app.getClass().getName());
		System.out.println("AppContext: " + AppContext.appContext);
		System.out.println("Base directory: " + OcInstallState.getBaseDir());
		System.out.println("Service API manager: " + ServiceApiManager.getInstance());
		assertNotNull(ServiceApiManager.getInstance());
		RelayServer relay = new RelayServer(app.getResources().getInteger(R.integer.general_relay_port)).start();
		MsisdnValidationServer validation = new MsisdnValidationServer(7737, "15550100");
		validation.start();
		OCEngineServiceTest.start();
		System.out.println("OCEngineService started through FakeService; start chain reached onNativeEngineStartComplete: "
				+ OCEngineServiceTest.startComplete());
		assertTrue(OCEngineServiceTest.startComplete());
		ConnectionManager cm = ClientEngine.getInstance().getConnectionManager();
		for (int i = 0; i < 1000 && !cm.isConnected(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		System.out.println("Relay stand-in: " + relay.events);
		assertTrue(cm.isConnected());
		relay.stop();
		validation.stop();
		EngineBinding.connect();
		OCLauncherActivity launcher = Robolectric.buildActivity(OCLauncherActivity.class).setup().get();
		Intent next = null;
		for (int i = 0; i < 300 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(launcher).getNextStartedActivity();
			if (next == null) Thread.sleep(10);
		}
		System.out.println("Launcher opened, next screen: " + (next == null ? null : next.getComponent().getClassName()));
		assertNotNull(next);
	}
}
