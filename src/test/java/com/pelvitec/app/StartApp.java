package com.pelvitec.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvitec.asimov.control.OcInstallState;
import com.pelvitec.asimov.ocengine.OCEngineServiceTest;
import com.pelvitec.client.core.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric, the host, creates the Application from the manifest as Android does.
 * Then it starts OCEngineService as the app does, through FakeService.
 * Run it with `mvn -B test -Dtest=StartApp`; it prints what it did.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("Application started: " + app.getClass().getName());
		System.out.println("AppContext: " + AppContext.appContext);
		System.out.println("Base directory: " + OcInstallState.getBaseDir());
		System.out.println("Service API manager: " + ServiceApiManager.getInstance());
		assertNotNull(ServiceApiManager.getInstance());
		OCEngineServiceTest.start();
		System.out.println("OCEngineService started through FakeService; start chain reached onNativeEngineStartComplete: "
				+ OCEngineServiceTest.startComplete());
		assertTrue(OCEngineServiceTest.startComplete());
	}
}
