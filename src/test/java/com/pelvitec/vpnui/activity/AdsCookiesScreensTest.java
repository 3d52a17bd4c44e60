package com.pelvitec.vpnui.activity;

import static com.pelvitec.app.EngineBinding.fromMenu;
import static com.pelvitec.app.EngineBinding.settle;
import static com.pelvitec.db.StatisticServiceTest.drain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvitec.app.EngineBinding;
import com.pelvitec.asimov.ocengine.OCVPNService;
import com.pelvitec.asimov.ocengine.ShadowOCEngine;
import com.pelvitec.asimov.ocengine.ad.AdState;
import com.pelvitec.db.StatisticService;
import com.pelvitec.db.StatisticServiceTest;
import com.pelvitec.oc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AdsCookiesScreensTest {
	Application app;

	@Before
	public void setUp() throws Exception {
		StatisticServiceTest.clearTables();
		app = EngineBinding.fresh();
	}

	/** The engine reports two ads of one app through its net log, as OCEngine.notifyNetLog does. */
	static void engineSeesAds() {
		StatisticService svc = StatisticService.getInstance();
		long now = System.currentTimeMillis();
		svc.notifyNetLog(now, now + 10, 300, 100, 0, 0, "com.a", 10001, 0, 0, "ads.example.com", 1, false, false);
		svc.notifyNetLog(now, now + 10, 300, 100, 300, 100, "com.a", 10001, 0, 0, "ads.example.com", 1, false, false);
		svc.notifyTrafficLog(now + 20, 1, 1, false);
		drain();
	}

	static Switch menuSwitch(Activity a) {
		Menu menu = shadowOf(a).getOptionsMenu();
		return (Switch) menu.findItem(R.id.my_ssl_switch).getActionView();
	}

	AdActivity openAds(Intent i) throws Exception {
		AdActivity a = Robolectric.buildActivity(AdActivity.class, i).setup().get();
		settle();
		return a;
	}

	@Test
	public void adScreenSwitchesAdBlockingAndTogglesAnAppBetweenMarkAndBlock() throws Exception {
		OCVPNService.setAdMode(0);
		Intent i = fromMenu(R.id.ad_block_option);
		AdActivity a = openAds(i);
		Switch sw = menuSwitch(a);
		assertTrue(!sw.isChecked());
		sw.performClick();
		assertEquals(1, ShadowOCEngine.adBlockMode);
		engineSeesAds();
		a = openAds(i);
		assertTrue(menuSwitch(a).isChecked());
		ListView list = (ListView) a.findViewById(R.id.list_day);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("com.a", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals(AdState.Mark, ShadowOCEngine.ads.get("com.a").getState()); // registered on first show
		row.findViewById(R.id.right_region).performClick();
		assertEquals(AdState.Block, ShadowOCEngine.ads.get("com.a").getState());
		a = openAds(i);
		list = (ListView) a.findViewById(R.id.list_day);
		row = list.getAdapter().getView(0, null, list);
		assertEquals("1 " + app.getString(R.string.ads_blocked), ((TextView) row.findViewById(R.id.txt_ads_blocked)).getText().toString());
	}

	@Test
	public void adRulesOfAnAppListItsAdHosts() throws Exception {
		OCVPNService.setAdMode(1);
		engineSeesAds();
		AdActivity a = openAds(new Intent(app, AdActivity.class));
		ListView list = (ListView) a.findViewById(R.id.list_day);
		list.getAdapter().getView(0, null, list).findViewById(R.id.left_region).performClick();
		Intent rules = shadowOf(a).getNextStartedActivity();
		AdRulesActivity r = Robolectric.buildActivity(AdRulesActivity.class, rules).setup().get();
		settle();
		list = (ListView) r.findViewById(R.id.list_day);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("ads.example.com", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("2 " + app.getString(R.string.ads_scanned), ((TextView) r.findViewById(R.id.scanned_text_label)).getText().toString());
		assertEquals("1 " + app.getString(R.string.ads_blocked), ((TextView) r.findViewById(R.id.blocked_text_label)).getText().toString());
		// turned while open: the restored page finds its loader again when it pauses and resumes
		Robolectric.buildActivity(AdRulesActivity.class, rules).setup().recreate().pause().resume();
	}

	@Test
	public void trackerDetailListsItsAppsWhoseTrackersToggleOnTheEngine() throws Exception {
		StatisticService stats = StatisticService.getInstance();
		stats.addCookieBlocked(10001, "com.a", "ads.doubleclick.net", "ads.doubleclick.net", "m");
		stats.addCookieBlocked(10002, "com.b", "ads.doubleclick.net", "ads.doubleclick.net", "m");
		Thread.sleep(300);
		app.getSharedPreferences("vpn_prefs", 0).edit().putBoolean("oc_setup_complete", true).commit();
		HomeScreen h = Robolectric.buildActivity(HomeScreen.class).setup().get();
		ListView trackers = (ListView) EngineBinding.homeTab(h, 1).getView().findViewById(R.id.list_day);
		trackers.getAdapter().getView(0, null, trackers).performClick();
		CookieDetailActivity d = Robolectric.buildActivity(CookieDetailActivity.class, shadowOf(h).getNextStartedActivity()).setup().get();
		settle();
		assertEquals("doubleclick.net", ((TextView) d.findViewById(R.id.mainBar).findViewById(R.id.title)).getText().toString());
		assertEquals(2, d.listView.getAdapter().getCount());
		assertEquals(2, d.listView.getChildCount()); // both apps' rows have room under the tracker's header
		shadowOf(d.listView).performItemClick(0);
		Intent i = shadowOf(d).getNextStartedActivity();
		String pkg = i.getStringExtra("key_pkg_name");
		AppCookiesScreen s = Robolectric.buildActivity(AppCookiesScreen.class, i).setup().get();
		settle();
		ListView domains = (ListView) s.viewPager.findViewById(R.id.list_day);
		assertEquals(1, domains.getAdapter().getCount());
		View row = domains.getAdapter().getView(0, null, domains);
		assertTrue(((CheckBox) row.findViewById(R.id.blockIcon)).isChecked());
		shadowOf(domains).performItemClick(0); // blocked -> allowed
		assertEquals(Integer.valueOf(1), ShadowOCEngine.suspiciousPolicies.get("ads.doubleclick.net"));
		s = Robolectric.buildActivity(AppCookiesScreen.class, i).setup().get();
		settle();
		domains = (ListView) s.viewPager.findViewById(R.id.list_day);
		row = domains.getAdapter().getView(0, null, domains);
		assertTrue(!((CheckBox) row.findViewById(R.id.blockIcon)).isChecked());
		assertTrue(pkg.equals("com.a") || pkg.equals("com.b"));
		Robolectric.buildActivity(AppCookiesScreen.class, i).setup().recreate().pause().resume(); // turned while open
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void adScreenShowsEachAppsRowWithItsButtons() throws Exception {
		OCVPNService.setAdMode(1);
		engineSeesAds();
		long now = System.currentTimeMillis();
		StatisticService.getInstance().notifyNetLog(now, now + 10, 300, 100, 300, 100, "com.b", 10002, 0, 0, "ads.example.com", 1, false, false);
		StatisticService.getInstance().notifyTrafficLog(now + 20, 1, 1, false);
		drain();
		AdActivity a = openAds(new Intent(app, AdActivity.class));
		ListView list = (ListView) a.findViewById(R.id.list_day);
		assertEquals(2, list.getChildCount());
		View row = list.getChildAt(1);
		assertTrue(row.getBottom() <= list.getHeight());
		assertTrue(row.findViewById(R.id.left_region).isShown() && row.findViewById(R.id.right_region).isShown());
		String pkg = ((TextView) row.findViewById(R.id.title)).getText().toString();
		row.findViewById(R.id.right_region).performClick();
		assertEquals(AdState.Block, ShadowOCEngine.ads.get(pkg).getState());
		assertTrue(((TextView) row.findViewById(R.id.txt_ads_blocked)).getText().toString().endsWith(app.getString(R.string.ads_blocked)));
	}
}
