package com.pelvitec.vpnui.activity;

import static com.pelvitec.db.StatisticServiceTest.drain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.pelvitec.app.EngineBinding;
import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.ShadowOCEngine;
import com.pelvitec.oc.R;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.pelvitec.asimov.ocengine.OCDataRestrictDetector;
import com.pelvitec.util.TelephonyStateMonitor;
import org.robolectric.shadows.ShadowNetworkInfo;
import android.view.ViewGroup;
import android.widget.Switch;
import android.preference.PreferenceManager;
import com.pelvitec.asimov.ocengine.datacontrol.DataCategory;
import com.pelvitec.asimov.ocengine.datacontrol.DataControlMonitor;
import android.content.Intent;
import com.pelvitec.asimov.ocengine.OCVPNService;
import org.robolectric.shadows.ShadowVpnService;
import com.pelvitec.vpnui.views.SavingsFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import java.io.FileOutputStream;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import android.view.MotionEvent;
import android.widget.ListView;
import com.pelvitec.db.StatisticService;
import java.time.Duration;
import android.view.View;
import android.widget.TextView;
import com.pelvitec.asimov.ocengine.datacontrol.DataControl;
import com.pelvitec.vpnui.util.VpnPreferences;
import org.robolectric.shadows.ShadowAlertDialog;
import com.pelvitec.db.TimeUtils;
import com.pelvitec.db.TrafficReportStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import android.widget.Button;
import com.pelvitec.asimov.ocengine.datacontrol.DataCondition;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import com.pelvitec.db.HexCenterLocation;
import com.pelvitec.db.NetworkQualityRecord;
import com.pelvitec.vpnui.views.ColorRatingBar;
import org.robolectric.android.controller.ActivityController;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import com.google.android.gms.common.a_2;
import android.widget.CheckBox;
import com.pelvitec.asimov.ocengine.common.CookieSummary;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTabsTest {
	Application app;

	@Before
	public void setUp() throws Exception {
		app = EngineBinding.fresh();
		app.getSharedPreferences("vpn_prefs", 0).edit().putBoolean("more_settings", true).putBoolean("oc_setup_complete", true).commit();
	}

	static void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	@Test
	public void fiveTabsOpenUnderThePagerIdResumeTabFragmentLooksUp() throws Exception {
		HomeScreen h = Robolectric.buildActivity(HomeScreen.class).setup().get();
		assertEquals(5, h.getActionBar().getTabCount());
		String[] names = {"SavingsFragment", "TrackerStatsFragment", "DataManagerFragment", "QoeStatsFragment", "ProtectFragment"};
		for (int i = 0; i < 5; i++) {
			Fragment f = EngineBinding.homeTab(h, i);
			assertNotNull("tab " + i, f);
			assertEquals(names[i], f.getClass().getSimpleName());
			assertNotNull(f.getView());
			assertEquals(i, h.getActionBar().getSelectedNavigationIndex());
		}
	}

	@Test
	public void dataTabSetsThePlanThroughItsDialogAndShowsWhatIsLeft() throws Exception {
		HomeScreen h = Robolectric.buildActivity(HomeScreen.class).setup().get();
		View v = EngineBinding.homeTab(h, 2).getView();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the 800 ms click guard
		v.findViewById(R.id.SetDataPlanButton).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// 10 steps of 100 MB, billing day 1, reach the engine's DataControl
		assertEquals(1000L * 1000 * 1000, DataControl.getInstance().getMonthlyLimit());
		assertEquals(1, DataControl.getInstance().getBillingDate());
		assertTrue(VpnPreferences.isDataPlanSetupComplete(app));
		assertEquals("1.0 GB", ((TextView) v.findViewById(R.id.remaining_data_label)).getText().toString());
		assertEquals("left", ((TextView) v.findViewById(R.id.Left_Text)).getText().toString());
	}

	@Test
	public void securityTabGroupsTheEnginesBlockedTrackersByDomain() throws Exception {
		com.pelvitec.db.StatisticServiceTest.clearTables();
		StatisticService stats = StatisticService.getInstance();
		stats.addCookieBlocked(10001, "com.a", "ads.doubleclick.net", "ads.doubleclick.net", "m");
		stats.addCookieBlocked(10001, "com.a", "ads.doubleclick.net", "ads.doubleclick.net", "m");
		stats.addCookieBlocked(10002, "com.b", "x.tracker.com", "x.tracker.com", "m");
		Thread.sleep(300);
		HomeScreen h = Robolectric.buildActivity(HomeScreen.class).setup().get();
		View v = EngineBinding.homeTab(h, 1).getView();
		settle();
		assertEquals("3 trackers", ((TextView) v.findViewById(R.id.txt_last_day_total_saved)).getText().toString());
		assertEquals(2, ((ListView) v.findViewById(R.id.list_day)).getAdapter().getCount());
	}

	/** Radio up and the screen off from h to h+30 min, as the engine reports them; pkg sends bytes meanwhile. */
	static void idleHalfHour(StatisticService s, long h, String pkg, int bytes) {
		s.notifyEventLog(h - 4, 4, true);
		for (int type = 0; type < 4; type++) s.notifyEventLog(h - 3 + type, type, false);
		s.notifyNetLog(h + 1000, h + 2000, 1, 1, bytes, bytes, pkg, 10001, 0, 0, null, 1, false, false);
		s.notifyEventLog(h + 1800000L, 0, true);
	}

	/** The rows on screen: app, time saved, time used. */
	static List<String> rows(View v) {
		List<String> l = new ArrayList<String>();
		ListView list = (ListView) v.findViewById(R.id.list_day);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			l.add(((TextView) row.findViewById(R.id.title)).getText() + " " + ((TextView) row.findViewById(R.id.saved_battery)).getText()
					+ " " + ((TextView) row.findViewById(R.id.used_battery)).getText());
		}
		return l;
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi") // the rows under the intro card
	public void savingsTabShowsTimeSavedPerAppForTheWeekOrTheDay() throws Exception {
		StatisticService s = StatisticService.getInstance();
		com.pelvitec.db.StatisticServiceTest.clearTables();
		long hour = TimeUtils.getHourStart(System.currentTimeMillis(), false);
		idleHalfHour(s, hour - 30 * 3600000L, "com.b", 50); // in the week, not in the last 24 hours
		idleHalfHour(s, hour - 2 * 3600000L, "com.facebook.katana", 150);
		s.notifyTrafficLog(System.currentTimeMillis(), 1, 1, false);
		drain();
		// the hourly reports the service writes on each hour it runs through
		TrafficReportStore.getInstance().storeHourlyReports(hour - 30 * 3600000L, hour);
		HomeScreen h = Robolectric.buildActivity(HomeScreen.class).setup().get();
		View v = EngineBinding.homeTab(h, 0).getView();
		TextView saved = (TextView) v.findViewById(R.id.txt_last_day_total_saved), used = (TextView) v.findViewById(R.id.txt_last_day_total_used);
		assertEquals("[com.facebook.katana 53 mins 30 mins, com.b 0 mins 30 mins]", rows(v).toString());
		assertEquals("53 mins / 1h 0m", saved.getText() + " / " + used.getText());
		v.findViewById(R.id.time_button).performClick();
		settle();
		assertEquals("[com.facebook.katana 53 mins 30 mins]", rows(v).toString());
		assertEquals("53 mins / 30 mins", saved.getText() + " / " + used.getText());
	}

	@Test
	public void warningCardShowsIntroThenVpnOffAndItsButtonAsksForTheVpn() throws Exception {
		HomeScreen h = Robolectric.buildActivity(HomeScreen.class).setup().get();
		SavingsFragment f = (SavingsFragment) EngineBinding.homeTab(h, 0);
		View v = f.getView();
		TextView title = (TextView) v.findViewById(R.id.homescreen_warning_title);
		assertEquals("What's this?", title.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		v.findViewById(R.id.action_button).performClick();
		assertTrue(VpnPreferences.isHelpComplete(app, 0));
		// the VPN service records that the user revoked the VPN (reason 4)
		OCVPNService.saveLatestVpnStatus(2, 4);
		f.updateWarning();
		assertEquals("VPN Disconnected", title.getText().toString());
		assertEquals(View.VISIBLE, v.findViewById(R.id.homescreen_warning).getVisibility());
		ShadowVpnService.setPrepareResult(new Intent("consent"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		v.findViewById(R.id.action_button).performClick();
		assertEquals("consent", shadowOf(h).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void dataTabCategoryLimitsDialogSetsTheEnginesConditions() throws Exception {
		ServiceApiManager.getInstance().applyLimit(1000); // the plan, as DataPlanDialog sets it
		VpnPreferences.setDataPlanSetupComplete(app);
		HomeScreen h = Robolectric.buildActivity(HomeScreen.class).setup().get();
		View v = EngineBinding.homeTab(h, 2).getView();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		v.findViewById(R.id.right_region).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(d).clickOnItem(2); // Daily limit
		shadowOf(d).clickOnItem(3); // Roaming
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0b1100, DataControlMonitor.getInstance().getCategoryConditionMask(DataCategory.DATA_CATEGORY_ALL));
	}

	@Test
	public void dataTabPausesAndResumesTheEnginesLimits() throws Exception {
		org.robolectric.shadows.ShadowVpnService.setPrepareResult(null); // VPN consent given: no "VPN Disconnected" card
		com.pelvitec.asimov.ocengine.OCEngineServiceTest.start();
		com.pelvitec.asimov.ocengine.OCEngineServiceTest.await(() -> com.pelvitec.vpnui.util.VpnUtils.getDisableReason() == 6); // no tun on this host
		VpnPreferences.setHelpComplete(app, 2);
		VpnPreferences.setDataPlanSetupComplete(app);
		DataControlMonitor m = DataControlMonitor.getInstance();
		m.setCategoryConditions(DataCategory.DATA_CATEGORY_ALL, DataCondition.ROAMING.getBit());
		m.setRoaming(true);
		try {
			HomeScreen h = Robolectric.buildActivity(HomeScreen.class).setup().get();
			View v = EngineBinding.homeTab(h, 2).getView();
			TextView banner = (TextView) v.findViewById(R.id.datatab_warning_description);
			Button button = (Button) v.findViewById(R.id.data_action_button);
			assertTrue("Limiting all mobile data".equals(banner.getText().toString()) && ShadowOCEngine.blockAllData);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			button.performClick();
			settle();
			assertTrue(m.isPaused() && !ShadowOCEngine.blockAllData);
			assertEquals("Limiting paused for 29 mins", banner.getText().toString());
			assertEquals("Resume", button.getText().toString());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			button.performClick();
			settle();
			assertTrue(!m.isPaused() && ShadowOCEngine.blockAllData);
			assertEquals("Limiting all mobile data", banner.getText().toString());
		} finally {
			m.cancelPause();
			m.setRoaming(false);
			m.setCategoryConditions(DataCategory.DATA_CATEGORY_ALL, 0);
		}
	}

	@Test
	public void securityTabPrivacyOffCardTurnsTheEnginesPrivacyOn() throws Exception {
		VpnPreferences.setHelpComplete(app, 1);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.oc_privacy_setting), false).commit();
		ServiceApiManager.getInstance().setSafeBrowsingEnabled(false);
		HomeScreen h = Robolectric.buildActivity(HomeScreen.class).setup().get();
		View v = EngineBinding.homeTab(h, 1).getView();
		assertEquals("Privacy Off", ((TextView) v.findViewById(R.id.homescreen_warning_title)).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		v.findViewById(R.id.action_button).performClick();
		assertTrue(OCVPNService.isSafeBrowserEnabled());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.oc_privacy_setting), false));
	}

	/** The map's centre pixel is the hexagon's fill over the map's ground (within rounding). */
	static void assertCentre(int rgb, View map) {
		Bitmap b = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(b));
		int p = b.getPixel(map.getWidth() / 2, map.getHeight() / 2);
		for (int shift = 0; shift < 24; shift += 8) assertEquals(rgb >> shift & 255, p >> shift & 255, 2f);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void experienceTabMapsTheEnginesQoeAndNetworkFiltersChangeTheRatings() throws Exception {
		com.pelvitec.db.StatisticServiceTest.clearTables();
		// QoE samples as QoeStore stores them for one hexagon: Wi-Fi 2 and 4, then mobile 5
		HexCenterLocation loc = new HexCenterLocation(139.7, 35.6);
		long now = System.currentTimeMillis();
		for (int i = 0; i < 3; i++)
			TrafficReportStore.getInstance().storeNetworkQuality(new NetworkQualityRecord(now - 3000 + i * 1000, i / 2, "s", 10, 0, 5, new int[] {2, 4, 5}[i], loc, loc, loc));
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms"; // Play services present: the map stays shown
		gms.applicationInfo = new ApplicationInfo();
		gms.applicationInfo.packageName = gms.packageName;
		shadowOf(app.getPackageManager()).installPackage(gms);
		ActivityController<HomeScreen> c = Robolectric.buildActivity(HomeScreen.class).setup();
		View v = EngineBinding.homeTab(c.get(), 3).getView();
		c.pause().resume(); // back on the tab, the map centres on the latest reading
		settle();
		ColorRatingBar last = (ColorRatingBar) v.findViewById(R.id.ratingBarLast), avg = (ColorRatingBar) v.findViewById(R.id.ratingBarAverage);
		View map = c.get().getSupportFragmentManager().findFragmentById(R.id.location_map).getView();
		assertEquals("Right now", ((TextView) v.findViewById(R.id.Last_QoE_Time)).getText().toString());
		assertEquals("4.0 2.67", last.getRatingValue() + String.format(Locale.ROOT, " %.2f", avg.getRatingValue()));
		assertCentre(0xEBF73D, map);
		View mobile = v.findViewById(R.id.mobile_button);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		mobile.performClick();
		assertEquals(R.drawable.data_control_button_mobile_disabled, shadowOf(mobile.getBackground()).getCreatedFromResId());
		assertEquals("3.0 2.00", last.getRatingValue() + String.format(Locale.ROOT, " %.2f", avg.getRatingValue()));
		assertCentre(0xF8D23D, map);
	}

	@Test
	public void protectTabShowsAndSetsTheEnginesProtections() throws Exception {
		OCVPNService.setSafeBrowser(true);
		OCVPNService.setBlockAllCookie(false);
		HomeScreen h = Robolectric.buildActivity(HomeScreen.class).setup().get();
		ViewGroup scroll = (ViewGroup) ((ViewGroup) EngineBinding.homeTab(h, 4).getView()).getChildAt(0); // under the fragment's wrapper
		ViewGroup list = (ViewGroup) scroll.getChildAt(0);
		Switch safe = (Switch) list.getChildAt(1), cookies = (Switch) list.getChildAt(2);
		assertTrue(safe.isEnabled() && safe.isChecked());
		assertTrue(!cookies.isChecked());
		cookies.performClick();
		assertTrue(OCVPNService.isBlockAllCookieEnabled());
		safe.performClick();
		assertTrue(!OCVPNService.isSafeBrowserEnabled());
	}

	@Test
	public void restrictedBackgroundDataShowsTheCardThatOpensDataUsageSettings() throws Exception {
		VpnPreferences.setHelpComplete(app, 0);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.BLOCKED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		TelephonyStateMonitor.mobileDataConnected = true;
		try {
			OCDataRestrictDetector.getInstance().checkBackgroundRestriction(0, 100); // the engine's poll sees no data
			HomeScreen h = Robolectric.buildActivity(HomeScreen.class).setup().get();
			View v = EngineBinding.homeTab(h, 0).getView();
			assertEquals("Background data restricted", ((TextView) v.findViewById(R.id.homescreen_warning_title)).getText().toString());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			v.findViewById(R.id.action_button).performClick();
			assertEquals("com.android.settings.Settings$DataUsageSummaryActivity",
					shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		} finally {
			OCDataRestrictDetector.getInstance().checkBackgroundRestriction(1, 0);
			TelephonyStateMonitor.mobileDataConnected = false;
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void screenshotOfEachTab() throws Exception {
		StatisticService.getInstance().addCookieBlocked(10001, "com.a", "ads.doubleclick.net", "ads.doubleclick.net", "m");
		long hour = TimeUtils.getHourStart(System.currentTimeMillis(), false);
		idleHalfHour(StatisticService.getInstance(), hour - 2 * 3600000L, "com.facebook.katana", 150);
		StatisticService.getInstance().notifyTrafficLog(System.currentTimeMillis(), 1, 1, false);
		ServiceApiManager.getInstance().applyLimit(2000);
		VpnPreferences.setDataPlanSetupComplete(app);
		drain();
		TrafficReportStore.getInstance().storeHourlyReports(hour - 2 * 3600000L, hour);
		HomeScreen h = Robolectric.buildActivity(HomeScreen.class).setup().get();
		View root = h.getWindow().getDecorView();
		for (int i = 0; i < 5; i++) {
			EngineBinding.homeTab(h, i);
			Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(b));
			try (FileOutputStream out = new FileOutputStream("target/tab-" + i + ".png")) {
				assertTrue(b.compress(Bitmap.CompressFormat.PNG, 100, out));
			}
		}
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void securityTabShowsEveryTrackerUnderItsCardAndTheRowToggleSetsTheEngine() throws Exception {
		com.pelvitec.db.StatisticServiceTest.clearTables();
		StatisticService stats = StatisticService.getInstance();
		String[] domains = {"ads.doubleclick.net", "x.tracker.com", "pixel.fb.com", "t.metrics.io", "a.adserver.org", "beacon.stats.net"};
		for (String d : domains) stats.addCookieBlocked(10001, "com.a", d, d, "m");
		Thread.sleep(300);
		VpnPreferences.setHelpComplete(app, 1);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.oc_privacy_setting), false).commit();
		HomeScreen h = Robolectric.buildActivity(HomeScreen.class).setup().get();
		View v = EngineBinding.homeTab(h, 1).getView();
		TextView title = (TextView) v.findViewById(R.id.homescreen_warning_title);
		View button = v.findViewById(R.id.action_button);
		assertTrue(title.isShown() && button.isShown());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		button.performClick(); // "Privacy Off" card: Enable hides the card with its title and button
		settle();
		assertTrue(!title.isShown() && !button.isShown());
		ListView list = (ListView) v.findViewById(R.id.list_day);
		View total = v.findViewById(R.id.txt_last_day_total_saved);
		int[] at = new int[2], listAt = new int[2];
		total.getLocationOnScreen(at);
		list.getLocationOnScreen(listAt);
		assertTrue("total over the list", at[1] + total.getHeight() <= listAt[1]);
		assertEquals(domains.length, list.getChildCount()); // every row on screen at 720x1280
		assertTrue(list.getChildAt(domains.length - 1).getBottom() <= list.getHeight());
		View row = list.getChildAt(0);
		String key = ((CookieSummary) list.getAdapter().getItem(0)).getDomainKey();
		row.findViewById(R.id.blockStatusContainer).performClick(); // blocked -> allowed
		assertEquals(Integer.valueOf(1), ShadowOCEngine.suspiciousPolicies.get(key));
		settle();
		row = list.getChildAt(0);
		assertTrue(!((CheckBox) row.findViewById(R.id.blockIcon)).isChecked());
		assertEquals(app.getString(R.string.state_allow), ((TextView) row.findViewById(R.id.blockStatus)).getText().toString());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void savingsGroupsHideTheirTextsAndTheListShowsEveryApp() throws Exception {
		StatisticService s = StatisticService.getInstance();
		com.pelvitec.db.StatisticServiceTest.clearTables();
		long hour = TimeUtils.getHourStart(System.currentTimeMillis(), false);
		for (int i = 0; i < 5; i++) idleHalfHour(s, hour - (2 + i) * 3600000L, "com.app" + i, 100);
		s.notifyTrafficLog(System.currentTimeMillis(), 1, 1, false);
		drain();
		TrafficReportStore.getInstance().storeHourlyReports(hour - 8 * 3600000L, hour);
		HomeScreen h = Robolectric.buildActivity(HomeScreen.class).setup().get();
		View v = EngineBinding.homeTab(h, 0).getView();
		// in the first 24 hours the groups of the totals give way to the first-day note
		assertTrue(v.findViewById(R.id.txt_firstinstall_2).isShown());
		assertTrue(!v.findViewById(R.id.txt_last_day_total_saved).isShown() && !v.findViewById(R.id.txt_last_day_total_used).isShown());
		// the intro's OK hides the card, and its icon, texts and button with it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		v.findViewById(R.id.action_button).performClick();
		settle();
		for (int id : new int[] {R.id.homescreen_warning_icon, R.id.homescreen_warning_title, R.id.homescreen_warning_description, R.id.action_button})
			assertTrue(!v.findViewById(id).isShown());
		assertEquals(5, rows(v).size());
	}

	@Test
	public void experienceCardHidesWithItsTextsAndATapOnTheMapOutlinesIt() throws Exception {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms"; // Play services present: the map stays shown
		gms.applicationInfo = new ApplicationInfo();
		gms.applicationInfo.packageName = gms.packageName;
		shadowOf(app.getPackageManager()).installPackage(gms);
		HomeScreen h = Robolectric.buildActivity(HomeScreen.class).setup().get();
		View v = EngineBinding.homeTab(h, 3).getView();
		assertTrue(v.findViewById(R.id.homescreen_warning_description).isShown());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		v.findViewById(R.id.action_button).performClick();
		settle();
		for (int id : new int[] {R.id.homescreen_warning_icon, R.id.homescreen_warning_title, R.id.homescreen_warning_description, R.id.action_button})
			assertTrue(!v.findViewById(id).isShown());
		View map = h.getSupportFragmentManager().findFragmentById(R.id.location_map).getView(), border = v.findViewById(R.id.map_blue_border);
		assertTrue(map.getHeight() > 0);
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, map.getWidth() / 2f, map.getHeight() / 2f, 0));
		assertTrue(border.isShown());
		assertEquals(map.getWidth() + "x" + map.getHeight(), border.getWidth() + "x" + border.getHeight());
		settle(); // 200 ms later the outline goes
		assertTrue(!border.isShown());
	}

	@Test
	public void aLocationErrorResolutionIsOfferedAgainAfterItReturns() throws Exception {
		PendingIntent fix = PendingIntent.getActivity(app, 0, new Intent("fix"), PendingIntent.FLAG_IMMUTABLE);
		TelephonyStateMonitor.getInstance().a(new a_2(4, fix)); // Play services could not connect
		VpnPreferences.setLocationConnectRetryTime(app); // as a() records it, in this test's application
		try {
			ActivityController<HomeScreen> c = Robolectric.buildActivity(HomeScreen.class).setup();
			ShadowActivity.IntentSenderRequest first = shadowOf(c.get()).getLastIntentSenderRequest();
			assertEquals(1001, first.requestCode);
			shadowOf(c.get()).callOnActivityResult(1001, android.app.Activity.RESULT_CANCELED, null);
			c.pause().stop().start().resume();
			assertTrue(first != shadowOf(c.get()).getLastIntentSenderRequest());
		} finally {
			TelephonyStateMonitor.getInstance().a(null);
		}
	}
}
