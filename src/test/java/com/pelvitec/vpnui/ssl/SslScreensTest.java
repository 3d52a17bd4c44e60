package com.pelvitec.vpnui.ssl;

import static com.pelvitec.app.EngineBinding.fromMenu;
import static com.pelvitec.app.EngineBinding.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvitec.app.EngineBinding;
import com.pelvitec.asimov.ocengine.OCVPNService;
import com.pelvitec.asimov.ocengine.ShadowOCEngine;
import com.pelvitec.asimov.ocengine.profilingNprivacy.App;
import com.pelvitec.asimov.ocengine.profilingNprivacy.AppMgr;
import com.pelvitec.asimov.ocengine.profilingNprivacy.State;
import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.activity.HomeScreen;
import com.pelvitec.vpnui.activity.ManageAppsScreen;
import com.pelvitec.vpnui.activity.ManageSitesScreen;
import com.pelvitec.vpnui.activity.SoloAppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SslScreensTest {
	Application app;

	@Before
	public void setUp() throws Exception {
		app = EngineBinding.fresh();
	}

	static void engineHolds(TYPE type, String name) {
		App a = new App();
		a.setName(name);
		a.setState(State.Disabled);
		AppMgr.getInstance(type).setApp(a);
	}

	SSLActivity openSsl(Intent i) throws Exception {
		SSLActivity a = Robolectric.buildActivity(SSLActivity.class, i).setup().get();
		settle();
		return a;
	}

	static CheckBox row(ListView list) {
		return (CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.exclusion_checkbox);
	}

	@Test
	public void sslScreenSwitchesInterceptionAndItsTabsSetAppsAndPatterns() throws Exception {
		OCVPNService.setServerSsl(false);
		engineHolds(TYPE.SSL_intercept, "com.a");
		engineHolds(TYPE.SSL_intercept_pattern, "*.example.com");
		Intent i = fromMenu(R.id.ssl_option);
		SSLActivity s = openSsl(i);
		Switch sw = (Switch) shadowOf(s).getOptionsMenu().findItem(R.id.my_ssl_switch).getActionView();
		assertTrue(!sw.isChecked());
		sw.performClick();
		assertTrue(OCVPNService.isServerSslEnabled());
		ListView apps = s.appsFragment.getListView();
		assertTrue(!row(apps).isChecked());
		apps.getAdapter().getView(0, null, apps).performClick();
		assertEquals(State.Enabled, AppMgr.getInstance(TYPE.SSL_intercept).getApps().get(0).getState());
		s.getActionBar().selectTab(s.requestTab);
		settle();
		ListView patterns = s.requestFragment.getListView();
		assertEquals("*.example.com", ((TextView) patterns.getAdapter().getView(0, null, patterns).findViewById(R.id.title)).getText().toString());
		patterns.getAdapter().getView(0, null, patterns).performClick();
		assertEquals(State.Enabled, AppMgr.getInstance(TYPE.SSL_intercept_pattern).getApps().get(0).getState());
		s = openSsl(i);
		assertTrue(((Switch) shadowOf(s).getOptionsMenu().findItem(R.id.my_ssl_switch).getActionView()).isChecked());
		assertTrue(row(s.appsFragment.getListView()).isChecked());
	}

	@Test
	public void manageAppsSetsPinningAndOpensTheSitesWhoseRowsOpenTheirApps() throws Exception {
		ShadowOCEngine.configOptApps.add("com.a");
		ShadowOCEngine.configSslApps.add("com.a");
		ShadowOCEngine.domainSslModes.put("www.example.com", 0);
		ManageAppsScreen m = Robolectric.buildActivity(ManageAppsScreen.class).setup().get();
		settle();
		ListView list = (ListView) m.findViewById(android.R.id.list);
		View r = list.getAdapter().getView(0, null, list);
		CheckBox pin = (CheckBox) r.findViewById(R.id.exclusion_checkbox);
		assertTrue(pin.isChecked());
		pin.performClick(); // pinning off: the app bypasses the engine
		assertTrue(ShadowOCEngine.bypassApps.contains("com.a"));
		r.performClick();
		Intent i = shadowOf(m).getNextStartedActivity();
		m = Robolectric.buildActivity(ManageAppsScreen.class).setup().get();
		settle();
		list = (ListView) m.findViewById(android.R.id.list);
		assertTrue(!((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.exclusion_checkbox)).isChecked());
		ManageSitesScreen sites = Robolectric.buildActivity(ManageSitesScreen.class, i).setup().get();
		settle();
		list = (ListView) sites.findViewById(android.R.id.list);
		r = list.getAdapter().getView(0, null, list);
		assertEquals("example.com", ((TextView) r.findViewById(R.id.title)).getText().toString());
		assertTrue(((CheckBox) r.findViewById(R.id.exclusion_checkbox)).isChecked());
		r.performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "Go to Manage Sites?"
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ManageAppsScreen.class.getName(), shadowOf(sites).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void soloAppSettingsFromTheSavingsListShowsTheAppsInterception() throws Exception {
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.facebook.katana";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		shadowOf(app.getPackageManager()).installPackage(pi);
		ShadowOCEngine.configOptApps.add(pi.packageName);
		AppMgr.getInstance(TYPE.SSL_intercept).setApp(new App() {{ setName("com.facebook.katana"); }});
		app.getSharedPreferences("vpn_prefs", 0).edit().putBoolean("oc_setup_complete", true).commit();
		HomeScreen h = Robolectric.buildActivity(HomeScreen.class).setup().get();
		((ViewPager) h.findViewById(R.id.pager_home)).setCurrentItem(0);
		settle();
		ListView list = (ListView) h.getSupportFragmentManager().findFragmentByTag("android:switcher:2131558442:0").getView().findViewById(R.id.list_day);
		shadowOf(list).performItemClick(0);
		SoloAppSettings s = Robolectric.buildActivity(SoloAppSettings.class, shadowOf(h).getNextStartedActivity()).setup().get();
		settle();
		assertEquals("com.facebook.katana", ((TextView) s.findViewById(R.id.app_title)).getText().toString());
		assertEquals(app.getString(R.string.ssl_interception), ((TextView) s.findViewById(R.id.ssl_text)).getText().toString());
	}
}
