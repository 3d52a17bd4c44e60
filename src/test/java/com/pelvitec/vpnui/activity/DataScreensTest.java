package com.pelvitec.vpnui.activity;

import static com.pelvitec.app.EngineBinding.fromMenu;
import static com.pelvitec.app.EngineBinding.settle;
import static com.pelvitec.db.StatisticServiceTest.drain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitec.app.EngineBinding;
import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.datacontrol.DataControlMonitor;
import com.pelvitec.db.HexCenterLocation;
import com.pelvitec.db.NetworkQualityRecord;
import com.pelvitec.db.StatisticService;
import com.pelvitec.db.StatisticServiceTest;
import com.pelvitec.db.TrafficReportStore;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.datablocking.DataBlockingActivity;
import com.pelvitec.vpnui.networkmeasure.NetworkMeasureActivity;
import com.pelvitec.vpnui.util.VpnPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DataScreensTest {
	Application app;

	@Before
	public void setUp() throws Exception {
		StatisticServiceTest.clearTables();
		app = EngineBinding.fresh();
		app.getSharedPreferences("vpn_prefs", 0).edit().putBoolean("oc_setup_complete", true).commit();
	}

	@Test
	public void perAppDataFromTheDataTabListsEachAppsTraffic() throws Exception {
		ServiceApiManager.getInstance().applyLimit(1000);
		VpnPreferences.setDataPlanSetupComplete(app);
		StatisticService svc = StatisticService.getInstance();
		long now = System.currentTimeMillis();
		svc.notifyNetLog(now, now + 1, 1, 1, 300, 700, "com.a", 10001, 0, 0, null, 4, false, false);
		svc.notifyNetLog(now, now + 1, 1, 1, 100, 100, "com.b", 10002, 0, 0, null, 4, false, false);
		svc.notifyTrafficLog(now + 2, 1, 1, false);
		drain();
		HomeScreen h = Robolectric.buildActivity(HomeScreen.class).setup().get();
		EngineBinding.homeTab(h, 2).getView().findViewById(R.id.statistics_group).performClick();
		DataManagerPerAppActivity d = Robolectric.buildActivity(DataManagerPerAppActivity.class, shadowOf(h).getNextStartedActivity()).setup().get();
		settle();
		ListView list = (ListView) d.findViewById(R.id.list_day);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("com.a", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("1.0 kB", ((TextView) row.findViewById(R.id.wifi_data)).getText().toString());
	}

	@Test
	public void blockedDataFromTheMenuListsWhatTheEngineBlocked() throws Exception {
		StatisticService.getInstance().addDcBlocked(10001, "com.a", "video.example.com", 4);
		drain();
		DataBlockingActivity b = Robolectric.buildActivity(DataBlockingActivity.class, fromMenu(R.id.dataBlocking)).setup().get();
		settle();
		ListView list = (ListView) b.findViewById(R.id.listViewBlockedItems);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("com.a", ((TextView) row.findViewById(R.id.textViewAppName)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.textViewContentTypeLeft)).getText().toString().contains("Video"));
		assertTrue(((TextView) row.findViewById(R.id.textViewContentTypeRight)).getText().toString().contains("video.example.com"));
	}

	@Test
	public void networkMeasureFromTheMenuShowsTheEnginesReadings() throws Exception {
		HexCenterLocation loc = new HexCenterLocation(139.7, 35.6);
		long now = System.currentTimeMillis();
		TrafficReportStore.getInstance().storeNetworkQuality(new NetworkQualityRecord(now - 2000, 0, "s", 10, 0, 5, 4, loc, loc, loc));
		NetworkMeasureActivity n = Robolectric.buildActivity(NetworkMeasureActivity.class, fromMenu(R.id.networkMeasure)).setup().get();
		settle();
		ViewGroup layout = (ViewGroup) ((ViewGroup) ((ViewGroup) n.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		String text = ((TextView) layout.getChildAt(1)).getText().toString();
		assertTrue(text, text.contains("WIFI: last QoE 4 at "));
		assertTrue(text, text.contains("average 4.0 over 1 readings"));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void perAppScreenShowsEveryAppsRowUnderItsTotals() throws Exception {
		ServiceApiManager.getInstance().applyLimit(1000);
		VpnPreferences.setDataPlanSetupComplete(app);
		StatisticService svc = StatisticService.getInstance();
		long now = System.currentTimeMillis();
		for (int i = 0; i < 5; i++)
			svc.notifyNetLog(now, now + 1, 1, 1, 300, 700 * (i + 1), "com.app" + i, 10001 + i, 0, 0, null, 4, false, false);
		svc.notifyTrafficLog(now + 2, 1, 1, false);
		drain();
		Intent i = new Intent(app, DataManagerPerAppActivity.class).putExtra("DATA_TYPE_KEY", 0).putExtra("TIME_RANGE_KEY", 0);
		DataManagerPerAppActivity d = Robolectric.buildActivity(DataManagerPerAppActivity.class, i).setup().get();
		settle();
		ListView list = (ListView) d.findViewById(R.id.list_day);
		assertEquals(5, list.getChildCount()); // all five rows on screen at once
		assertTrue(((TextView) list.getChildAt(4).findViewById(R.id.title)).getText().toString().startsWith("com.app"));
		assertTrue(d.findViewById(R.id.Wifi_used).isShown() && d.findViewById(R.id.wifi_button).isShown());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void blockedDataListHasTheScreenForItsRows() throws Exception {
		for (int i = 0; i < 8; i++)
			StatisticService.getInstance().addDcBlocked(10001 + i, "com.a" + i, "video.example.com", 4);
		drain();
		DataBlockingActivity b = Robolectric.buildActivity(DataBlockingActivity.class, fromMenu(R.id.dataBlocking)).setup().get();
		settle();
		assertEquals(8, ((ListView) b.findViewById(R.id.listViewBlockedItems)).getChildCount()); // all eight on screen at once
		assertTrue(!b.findViewById(R.id.textViewNoData).isShown());
	}

	@Test
	public void dayViewShowsWhatIsLeftOfTheDailyLimitThenWhatIsOver() throws Exception {
		ServiceApiManager.getInstance().applyLimit(100);
		VpnPreferences.setDataPlanSetupComplete(app);
		StatisticService svc = StatisticService.getInstance();
		long now = System.currentTimeMillis();
		svc.notifyNetLog(now, now + 1, 1, 1, 1000000, 1000000, "com.a", 10001, 0, 0, null, 4, true, false);
		svc.notifyTrafficLog(now + 2, 1, 1, false);
		drain();
		ActivityController<HomeScreen> c = Robolectric.buildActivity(HomeScreen.class).setup();
		View v = EngineBinding.homeTab(c.get(), 2).getView();
		v.findViewById(R.id.time_button).performClick(); // from the plan to the day
		settle();
		TextView amount = (TextView) v.findViewById(R.id.remaining_data_label), word = (TextView) v.findViewById(R.id.Left_Text);
		DataControlMonitor m = DataControlMonitor.getInstance();
		assertTrue(m.getTodayUsed() > 0 && m.getTodayUsed() < m.getDailyLimit());
		assertEquals(Formatter.formatShortFileSize(app, m.getDailyLimit() - m.getTodayUsed()), amount.getText().toString());
		assertEquals("left", word.getText().toString());
		assertEquals(app.getResources().getColor(R.color.circle_green), word.getCurrentTextColor());
		ServiceApiManager.getInstance().applyLimit(1); // a 1 MB plan: today's 2 MB pass its daily share
		c.pause().resume();
		settle();
		assertEquals(Formatter.formatShortFileSize(app, m.getTodayUsed() - m.getDailyLimit()), amount.getText().toString());
		assertEquals("over", word.getText().toString());
		assertEquals(app.getResources().getColor(R.color.sysRed), word.getCurrentTextColor());
		ServiceApiManager.getInstance().applyLimit(1000); // no limit reached for the next test
	}

	@Test
	public void dataTabGroupsHideTheirTextsAndButtons() throws Exception {
		ActivityController<HomeScreen> c = Robolectric.buildActivity(HomeScreen.class).setup();
		View v = EngineBinding.homeTab(c.get(), 2).getView();
		// no plan yet: its button instead of the figures; no limits: no limits banner
		assertTrue(v.findViewById(R.id.SetDataPlanButton).isShown());
		for (int id : new int[] {R.id.Wifi_used, R.id.remaining_data_label, R.id.lower_threshold_badge, R.id.txtNoRes, R.id.datatab_warning_description, R.id.data_action_button})
			assertTrue(v.getResources().getResourceEntryName(id), !v.findViewById(id).isShown());
		// plan set and help read: the figures show; the plan button, the help card and the banner do not
		ServiceApiManager.getInstance().applyLimit(1000);
		VpnPreferences.setDataPlanSetupComplete(app);
		VpnPreferences.setHelpComplete(app, 2);
		c.pause().resume();
		settle();
		assertTrue(v.findViewById(R.id.Wifi_used).isShown() && v.findViewById(R.id.right_region).isShown());
		for (int id : new int[] {R.id.SetDataPlanButton, R.id.homescreen_warning_description, R.id.action_button, R.id.datatab_warning_description, R.id.data_action_button})
			assertTrue(v.getResources().getResourceEntryName(id), !v.findViewById(id).isShown());
	}
}
