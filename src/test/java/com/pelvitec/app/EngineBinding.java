package com.pelvitec.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.pelvitec.asimov.ocengine.OCVPNService;
import com.pelvitec.asimov.ocengine.ShadowOCEngine;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.activity.HomeScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Test side only: makes the screens' bind to OCVPNService connect under Robolectric, and opens
 * screens as the app does.
 */
public final class EngineBinding {
	public static IBinder connect() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		// one JVM runs many tests: AppContext keeps the first test's application unless pointed at this one
		AppContext.appContext = app;
		Intent intent = new Intent("com.pelvitec.asimov.service.BIND", null, app, OCVPNService.class);
		OCVPNService svc = Robolectric.buildService(OCVPNService.class, intent).create().get();
		IBinder binder = svc.onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, OCVPNService.class), binder);
		ServiceApiManager m = ServiceApiManager.getInstance();
		// the app's own first check may have bound before the binder was registered: bind again through its path
		m.connected = false;
		m.service = null;
		m.scheduleCheck(0);
		for (int i = 0; i < 500 && !(m.connected && m.service != null); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return binder;
	}

	/** Each screen test's start: a fresh engine stand-in with the screens bound to it. */
	public static Application fresh() throws InterruptedException {
		ShadowOCEngine.reset();
		connect();
		return RuntimeEnvironment.getApplication();
	}

	/** Lets the main looper's posted work and short delays run, two seconds' worth. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	/** The home screen's tab, opened on its pager and looked up as HomeScreen looks its pages up. */
	public static Fragment homeTab(HomeScreen h, int tab) throws InterruptedException {
		((ViewPager) h.findViewById(R.id.pager_home)).setCurrentItem(tab);
		settle();
		return h.getSupportFragmentManager().findFragmentByTag("android:switcher:2131558442:" + tab);
	}

	/** The screen that the home screen's menu item opens. */
	public static Intent fromMenu(int item) {
		HomeScreen h = Robolectric.buildActivity(HomeScreen.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the 800 ms menu guard
		shadowOf(h).clickMenuItem(item);
		return shadowOf(h).getNextStartedActivity();
	}
}
