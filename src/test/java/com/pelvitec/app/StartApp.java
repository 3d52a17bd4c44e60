package com.pelvitec.app;

import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.pelvitec.asimov.control.OcInstallState;
import com.pelvitec.client.core.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric, the host, creates the Application from the manifest as Android does.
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
	}
}
