package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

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
import android.support.v4.content.Loader;
import com.pelvitec.vpnui.loaders.AppTimeSavedLoader;
import com.pelvitec.vpnui.views.BillingPeriod;
import com.pelvitec.vpnui.views.SavingsFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import java.io.FileOutputStream;
import org.robolectric.annotation.GraphicsMode;
import android.widget.ListView;
import com.pelvitec.db.StatisticService;
import java.time.Duration;
import android.view.View;
import android.widget.TextView;
import com.pelvitec.asimov.ocengine.datacontrol.DataControl;
import com.pelvitec.vpnui.util.VpnPreferences;
import org.robolectric.shadows.ShadowAlertDialog;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTabsTest {
	Application app;

	@Before
	public void setUp() throws Exception {
		ShadowOCEngine.reset();
		app = RuntimeEnvironment.getApplication();
		EngineBinding.connect();
		app.getSharedPreferences("vpn_prefs", 0).edit().putBoolean("more_settings", true).putBoolean("oc_setup_complete", true).commit();
	}

	static void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	Fragment open(HomeScreen h, int tab) throws Exception {
		ViewPager pager = (ViewPager) h.findViewById(R.id.pager_home);
		pager.setCurrentItem(tab);
		settle();
		return h.getSupportFragmentManager().findFragmentByTag("android:switcher:2131558442:" + tab);
	}

	@Test
	public void fiveTabsOpenUnderThePagerIdResumeTabFragmentLooksUp() throws Exception {
		HomeScreen h = Robolectric.buildActivity(HomeScreen.class).setup().get();
		assertEquals(5, h.getActionBar().getTabCount());
		String[] names = {"SavingsFragment", "TrackerStatsFragment", "DataManagerFragment", "QoeStatsFragment", "ProtectFragment"};
		for (int i = 0; i < 5; i++) {
			Fragment f = open(h, i);
			assertNotNull("tab " + i, f);
			assertEquals(names[i], f.getClass().getSimpleName());
			assertNotNull(f.getView());
			assertEquals(i, h.getActionBar().getSelectedNavigationIndex());
		}
	}

	@Test
	public void dataTabSetsThePlanThroughItsDialogAndShowsWhatIsLeft() throws Exception {
		HomeScreen h = Robolectric.buildActivity(HomeScreen.class).setup().get();
		View v = open(h, 2).getView();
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
		View v = open(h, 1).getView();
		settle();
		assertEquals("3 trackers", ((TextView) v.findViewById(R.id.txt_last_day_total_saved)).getText().toString());
		assertEquals(2, ((ListView) v.findViewById(R.id.list_day)).getAdapter().getCount());
	}

	@Test
	public void savingsTabTogglesBetweenWeekAndDayLoads() throws Exception {
		HomeScreen h = Robolectric.buildActivity(HomeScreen.class).setup().get();
		SavingsFragment f = (SavingsFragment) open(h, 0);
		assertNotNull(f.getLoaderManager().getLoader(BillingPeriod.LASTWEEK.ordinal()));
		assertEquals(null, f.getLoaderManager().getLoader(BillingPeriod.LASTDAY.ordinal()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		f.getView().findViewById(R.id.time_button).performClick();
		settle();
		Loader<?> day = f.getLoaderManager().getLoader(BillingPeriod.LASTDAY.ordinal());
		assertTrue(day instanceof AppTimeSavedLoader);
		assertNotNull(((AppTimeSavedLoader) day).getResult());
	}

	@Test
	public void warningCardShowsIntroThenVpnOffAndItsButtonAsksForTheVpn() throws Exception {
		HomeScreen h = Robolectric.buildActivity(HomeScreen.class).setup().get();
		SavingsFragment f = (SavingsFragment) open(h, 0);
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
		View v = open(h, 2).getView();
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
	public void securityTabPrivacyOffCardTurnsTheEnginesPrivacyOn() throws Exception {
		VpnPreferences.setHelpComplete(app, 1);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.oc_privacy_setting), false).commit();
		ServiceApiManager.getInstance().setFlag(false);
		HomeScreen h = Robolectric.buildActivity(HomeScreen.class).setup().get();
		View v = open(h, 1).getView();
		assertEquals("Privacy Off", ((TextView) v.findViewById(R.id.homescreen_warning_title)).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		v.findViewById(R.id.action_button).performClick();
		assertTrue(OCVPNService.isSafeBrowserEnabled());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.oc_privacy_setting), false));
	}

	@Test
	public void experienceTabNetworkFiltersToggle() throws Exception {
		HomeScreen h = Robolectric.buildActivity(HomeScreen.class).setup().get();
		View v = open(h, 3).getView();
		View wifi = v.findViewById(R.id.wifi_button);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		wifi.performClick();
		assertEquals(R.drawable.data_control_button_wifi_disabled, shadowOf(wifi.getBackground()).getCreatedFromResId());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		wifi.performClick();
		assertEquals(R.drawable.data_control_button_wifi, shadowOf(wifi.getBackground()).getCreatedFromResId());
	}

	@Test
	public void protectTabShowsAndSetsTheEnginesProtections() throws Exception {
		OCVPNService.setSafeBrowser(true);
		OCVPNService.setBlockAllCookie(false);
		HomeScreen h = Robolectric.buildActivity(HomeScreen.class).setup().get();
		ViewGroup scroll = (ViewGroup) ((ViewGroup) open(h, 4).getView()).getChildAt(0); // under the fragment's wrapper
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
			View v = open(h, 0).getView();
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
		ServiceApiManager.getInstance().applyLimit(2000);
		VpnPreferences.setDataPlanSetupComplete(app);
		Thread.sleep(300);
		HomeScreen h = Robolectric.buildActivity(HomeScreen.class).setup().get();
		View root = h.getWindow().getDecorView();
		for (int i = 0; i < 5; i++) {
			open(h, i);
			Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(b));
			try (FileOutputStream out = new FileOutputStream("target/tab-" + i + ".png")) {
				assertTrue(b.compress(Bitmap.CompressFormat.PNG, 100, out));
			}
		}
	}
}
