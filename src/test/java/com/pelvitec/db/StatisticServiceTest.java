package com.pelvitec.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.pelvitec.asimov.ocengine.ShadowOCEngine;
import com.pelvitec.asimov.ocengine.common.AppADInfo;
import com.pelvitec.asimov.ocengine.common.AppHostProfileInfo;
import com.pelvitec.asimov.ocengine.common.AppProfileChange;
import com.pelvitec.asimov.ocengine.common.AppProfileInfo;
import com.pelvitec.asimov.ocengine.common.AppTimeSaved;
import com.pelvitec.asimov.ocengine.common.AppTimeSavedDetail;
import com.pelvitec.asimov.ocengine.qoe.QoeStore;
import com.pelvitec.asimov.ocengine.common.BlockDataInfo;
import com.pelvitec.asimov.ocengine.common.HexagonQoeSummary;
import com.pelvitec.asimov.ocengine.common.SuspiciousActInfo;
import com.pelvitec.asimov.ocengine.datacontrol.AppTrafficInfo;
import com.pelvitec.asimov.ocengine.datacontrol.CategoryTrafficInfo;
import com.pelvitec.asimov.ocengine.datacontrol.DataCategory;
import com.pelvitec.asimov.ocengine.datacontrol.NetworkType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StatisticServiceTest {
	StatisticService svc;
	TrafficReportStore store;
	long t0;

	/** Empties every table: the database outlives a test. */
	public static void clearTables() {
		SQLiteDatabase db = StatisticDbHelper.getInstance().getWritableDatabase();
		List<String> tables = new ArrayList<String>();
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite%' AND name<>'android_metadata'", null);
		while (c.moveToNext()) tables.add(c.getString(0));
		c.close();
		for (String t : tables) db.delete(t, null, null);
	}

	@Before
	public void setUp() {
		ShadowOCEngine.reset();
		clearTables();
		svc = StatisticService.getInstance();
		svc.reset();
		store = TrafficReportStore.getInstance();
		t0 = System.currentTimeMillis();
	}

	/** Runs what every looper has queued: the statistics handler's writes and what they post. */
	public static void drain() {
		for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
	}

	/** Idle and connected-idle from H to H+30min; facebook 300 bytes, com.a 100 bytes meanwhile. */
	long feedIdleHalfHour() {
		return feedIdleHalfHour(TimeUtils.getHourStart(System.currentTimeMillis(), false) - 7200000L, null);
	}

	long feedIdleHalfHour(long h, Runnable whileIdle) {
		svc.notifyEventLog(h - 4, 4, true);
		for (int type = 0; type < 4; type++) svc.notifyEventLog(h - 3 + type, type, false);
		svc.notifyNetLog(h + 1000, h + 2000, 1, 1, 100, 200, "com.facebook.katana", 10001, 0, 0, null, 1, false, false);
		svc.notifyNetLog(h + 1000, h + 2000, 1, 1, 50, 50, "com.a", 10002, 0, 0, null, 1, false, false);
		if (whileIdle != null) whileIdle.run();
		svc.notifyEventLog(h + 1800000L, 0, true);
		return h;
	}

	@Test
	public void timeSavedPerAppFromIdleTimeAndBytes() {
		long h = feedIdleHalfHour();
		svc.notifyTrafficLog(h + 1800001L, 1, 1, false);
		drain();
		Map<String, AppTimeSaved> m = new HashMap<String, AppTimeSaved>();
		for (AppTimeSaved a : store.getOptimization(h, h + 3600000L)) m.put(a.packageName, a);
		assertEquals(3, m.size());
		assertEquals(23, m.get("com.facebook.katana").usedMinutes);
		assertEquals(40, m.get("com.facebook.katana").savedMinutes);
		assertEquals(8, m.get("com.a").usedMinutes);
		assertEquals(0, m.get("com.a").savedMinutes);
		assertEquals(31, m.get("AllApps").usedMinutes);
		assertEquals(40, m.get("AllApps").savedMinutes);
	}

	@Test
	public void timeSavedSharesCountAppsPastTwoGigabytes() {
		final long h = TimeUtils.getHourStart(System.currentTimeMillis(), false) - 7200000L;
		feedIdleHalfHour(h, new Runnable() { public void run() {
			for (int i = 0; i < 4; i++) svc.notifyNetLog(h + 1000, h + 2000, 1, 1, 1 << 30, 1 << 30, "com.facebook.katana", 10001, 0, 0, null, 1, false, false);
		}});
		svc.notifyTrafficLog(h + 1800001L, 1, 1, false);
		drain();
		Map<String, AppTimeSaved> m = new HashMap<String, AppTimeSaved>();
		for (AppTimeSaved a : store.getOptimization(h, h + 3600000L)) m.put(a.packageName, a);
		assertEquals(30, m.get("com.facebook.katana").usedMinutes); // all the connected time: 8 GB against 100 bytes
		assertEquals(0, m.get("com.a").usedMinutes);
	}

	@Test
	public void countQueriesFeedTheirSavingRules() {
		final long h = TimeUtils.getHourStart(System.currentTimeMillis(), false) - 7200000L;
		final String g = "com.google.android.gsf";
		final int psc = MessageType.PREEMPTIVE_SOCKET_CLOSURE.ordinal(), ka = MessageType.PROXY_SYNTH_KA.ordinal(), an = MessageType.ANALYSIS.ordinal();
		feedIdleHalfHour(h, new Runnable() { public void run() {
			for (int i = 0; i < 6; i++) svc.notifyNetLog(h + 10, h + 20, 0, 0, 0, 0, g, 1000, psc, 0, null, 1, false, false);
			for (int i = 0; i < 30; i++) svc.notifyNetLog(h + 10, h + 20, 0, 0, 0, 0, g, 1000, an, TriggerReason.RADIO_UP.ordinal(), null, 1, false, false);
			for (int i = 0; i < 12; i++) svc.notifyNetLog(h + 10, h + 20, 1, 0, 0, i < 2 ? 1 : 0, g, 1000, ka, 0, null, 1, false, false);
		}});
		svc.notifyTrafficLog(h + 1800001L, 1, 1, false);
		drain();
		// (30 RAS + 0.7 * 6 PSC + 0.8 * 12 KA from app - 2 KA to server) * 10 s * 164 / 170.5 = 6.7 min
		for (AppTimeSaved a : store.getOptimization(h, h + 3600000L))
			if (a.packageName.equals(g)) { assertEquals(7, a.savedMinutes); return; }
		throw new AssertionError("no gsf row");
	}

	@Test
	public void hourlyReportWrittenOnTheHourAndReadBack() {
		long h = feedIdleHalfHour();
		svc.lastReportTime = h;
		svc.notifyTrafficLog(System.currentTimeMillis(), 1, 1, false);
		drain();
		assertEquals(h + 7200000L, svc.lastReportTime);
		List<AppTimeSavedDetail> l = store.fillListWithEmptyHour(h, h + 3600000L, "com.facebook.katana");
		assertEquals(1, l.size());
		assertEquals(23, l.get(0).usedMinutes);
		assertEquals(40, l.get(0).savedMinutes);
		assertEquals(h, l.get(0).startTime);
		assertEquals(h + 3600000L, l.get(0).endTime);
	}

	@Test
	public void categoryAndRoamingBytesFromHourlyReportAndNetLog() {
		long now = System.currentTimeMillis(), h = TimeUtils.getHourStart(now, false) - 7200000L;
		svc.notifyNetLog(h + 1000, h + 2000, 1, 1, 100, 200, "com.a", 10001, 0, 0, null, 4, true, false);
		svc.notifyNetLog(h + 1000, h + 2000, 1, 1, 30, 40, "com.b", 10002, 0, 0, null, 2, true, true);
		svc.notifyNetLog(h + 1000, h + 2000, 1, 1, 5, 5, "com.a", 10001, 0, 0, null, 4, false, false);
		svc.notifyNetLog(now, now + 1, 1, 1, 1, 1, "com.a", 10001, 0, 0, null, 4, true, false);
		svc.lastReportTime = h;
		svc.notifyTrafficLog(now, 1, 1, false);
		drain();
		Map<DataCategory, CategoryTrafficInfo> m = new HashMap<DataCategory, CategoryTrafficInfo>();
		for (CategoryTrafficInfo c : store.queryCategoryTotalBytes(h, now + 10, false)) m.put(c.getCategory(), c);
		AppTrafficInfo all = m.get(DataCategory.DATA_CATEGORY_ALL).getTotalTraffic();
		assertEquals(302L, all.getBytes(NetworkType.MOBILE));
		assertEquals(70L, all.getBytes(NetworkType.ROAMING));
		assertEquals(10L, all.getBytes(NetworkType.WIFI));
		Map<String, AppTrafficInfo> video = m.get(DataCategory.DATA_CATEGORY_VIDEO).getAppTrafficMap();
		assertEquals(302L, video.get("com.a").getBytes(NetworkType.MOBILE));
		assertEquals(10L, video.get("com.a").getBytes(NetworkType.WIFI));
		assertEquals(70L, m.get(DataCategory.DATA_CATEGORY_BACKGROUND).getAppTrafficMap().get("com.b").getBytes(NetworkType.ROAMING));
		assertEquals(70L, store.queryTotalBytesOnRoaming(h, now + 10));
	}

	@Test
	public void qoeSamplesSummarisedPerHexagonAndNetwork() {
		HexCenterLocation loc = new HexCenterLocation(139.7, 35.6);
		long now = System.currentTimeMillis();
		store.storeNetworkQuality(new NetworkQualityRecord(now - 3000, 0, "s", 10, 0, 5, 2, loc, loc, loc));
		store.storeNetworkQuality(new NetworkQualityRecord(now - 2000, 0, "s", 10, 0, 5, 4, loc, loc, loc));
		store.storeNetworkQuality(new NetworkQualityRecord(now - 1000, 1, "s", 10, 0, 5, 5, loc, loc, loc));
		List<HexagonQoeSummary> l = QoeStore.getSummaries(0, 2);
		assertEquals(1, l.size());
		assertEquals(139.7, l.get(0).getLocationX(), 0);
		assertEquals(35.6, l.get(0).getLocationY(), 0);
		assertEquals("sum:6,count:2,last:4,time:" + (now - 2000), l.get(0).getNetworkTypeMap().get(NetworkType.WIFI).toString());
		assertEquals("sum:5,count:1,last:5,time:" + (now - 1000), l.get(0).getNetworkTypeMap().get(NetworkType.MOBILE).toString());
	}

	@Test
	public void rulesSuspiciousCapPortListAndProfileHistory() {
		for (int i = 1; i <= 4; i++) svc.addSuspiciousReq(1, "com.a", "h.com", 1, "f" + i);
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		svc.addAppTrafficProfile(7, pkg, "h.com", 2, (short) 8080, (short) 6, 1);
		svc.addAppTrafficProfile(7, pkg, "h.com", 2, (short) 80, (short) 6, 1);
		svc.addAppTrafficProfile(7, pkg, "h.com", 2, (short) 8080, (short) 6, 1);
		svc.addAppTrafficProfile(7, pkg, "k.com", 8, (short) 443, (short) 5, 1);
		drain();
		List<String> f = store.getSuspiciousActivities().get(0).getFilters();
		assertEquals(3, f.size());
		assertTrue(f.containsAll(java.util.Arrays.asList("f2", "f3", "f4")));
		List<AppHostProfileInfo> hp = store.getAppTrafficProfile(7);
		assertEquals(2, hp.size());
		for (AppHostProfileInfo i : hp) {
			if (i.getHost().equals("h.com")) assertEquals("[8080, 80]", i.getHosts().toString());
			else assertEquals("[443]", i.getHosts().toString());
		}
		List<AppProfileChange> ch = store.getProfileChanges().get(0).getChanges();
		assertEquals(4, ch.size());
		assertEquals("k.com", ch.get(0).getHost());
		assertEquals(443, ch.get(0).getPort());
		assertEquals(1, ch.get(0).getProtocol());
		assertEquals(8, ch.get(0).getDataCategory());
		assertEquals(8080, ch.get(1).getPort());
		assertEquals(80, ch.get(2).getPort());
	}

	@Test
	public void onTheHourOldRowsArePruned() {
		long now = System.currentTimeMillis(), old = now - 40 * 86400000L;
		svc.notifyNetLog(old, old + 1, 1, 1, 1, 1, "com.old", 1, 0, 0, null, 1, false, false);
		svc.notifyNetLog(now, now + 1, 1, 1, 1, 1, "com.new", 2, 0, 0, null, 1, false, false);
		svc.notifyTrafficLog(old, 1, 1, true);
		drain();
		assertEquals(2, store.queryDailyReports(0, now + 10).size());
		svc.lastReportTime = TimeUtils.getHourStart(now, false) - 3600000L;
		svc.notifyTrafficLog(now, 1, 1, true);
		drain();
		List<AppBytesTotal> l = store.queryDailyReports(0, now + 10);
		assertEquals(1, l.size());
		assertEquals("com.new", l.get(0).appName);
		assertEquals(2L, store.queryMobileBytes(0, now + 10));
	}

	@Test
	public void dailyReportSentToEngineAtMidnightAndReadBack() {
		long day = TimeUtils.getDayStart(System.currentTimeMillis(), false);
		feedIdleHalfHour(day - 7200000L, null);
		svc.lastReportTime = day - 7200000L;
		svc.notifyTrafficLog(System.currentTimeMillis(), 1, 1, false);
		drain();
		assertTrue(ShadowOCEngine.calls.toString(), ShadowOCEngine.calls.toString().contains(", 4, 5, com.facebook.katana, 23/40)"));
		assertTrue(ShadowOCEngine.calls.toString().contains(", 4, 5, AllApps, 31/40)"));
		List<AppTimeSavedDetail> d = store.getOptimizationDaily(day - 86400000L, day, "com.facebook.katana");
		assertEquals(1, d.size());
		assertEquals(23, d.get(0).usedMinutes);
		assertEquals(40, d.get(0).savedMinutes);
	}

	@Test
	public void startAndRestartBringReportsUpToDateAndRecordPowerDown() {
		long hour = TimeUtils.getHourStart(System.currentTimeMillis(), true);
		assertEquals(hour, new StatisticService().lastReportTime);
		List<AppTimeSavedDetail> l = store.fillListWithEmptyHour(hour - 3600000L, hour, null);
		assertEquals("AllApps", l.get(0).packageName);
		final long h = hour - 7200000L;
		svc.notifyEventLog(h - 4, 4, true);
		for (int type = 0; type < 4; type++) svc.notifyEventLog(h - 3 + type, type, false);
		svc.notifyNetLog(h + 1000, h + 2000, 1, 1, 100, 200, "com.a", 10001, 0, 0, null, 1, false, false);
		svc.notifyTrafficLog(h + 3000, 1, 1, false);
		drain();
		assertEquals(60, store.getOptimization(h, h + 3600000L).get(0).usedMinutes);
		assertEquals(hour, new StatisticService().lastReportTime);
		assertEquals(0, store.getOptimization(h, h + 3600000L).get(0).usedMinutes);
	}

	@Test
	public void emptyDatabaseAnswersEmpty() {
		long now = System.currentTimeMillis();
		assertTrue(store.queryDailyReports(0, now).isEmpty());
		assertTrue(store.getAppCookieBlockedRecords(0, now).isEmpty());
		assertTrue(store.getAppBlockedData(100, 60).isEmpty());
		assertTrue(store.getSuspiciousActivities().isEmpty());
		assertTrue(store.getAppTrafficProfile(1).isEmpty());
		assertTrue(store.getProfileChanges().isEmpty());
		assertTrue(QoeStore.getSummaries(1, 0).isEmpty());
		assertTrue(store.getBlockedApps().isEmpty());
		assertTrue(store.queryAppsADInfo(0, now).isEmpty());
		assertEquals(0L, store.queryMobileBytes(0, now));
		assertEquals(0L, store.queryTotalBytesOnRoaming(0, now));
		assertEquals(1, store.getOptimization(now - 3600000L, now).size());
		store.getOptimizationDaily(now - 86400000L, now, null);
		store.queryCategoryTotalBytes(now - 86400000L, now, true);
	}

	@Test
	public void netAndTrafficLogsComeBackPerApp() {
		svc.notifyNetLog(t0, t0 + 10, 1, 2, 100, 200, "com.a", 10001, 0, 0, null, 1, true, false);
		svc.notifyNetLog(t0 + 1, t0 + 10, 1, 2, 5, 6, "com.a", 10001, 0, 0, null, 1, false, false);
		svc.notifyNetLog(t0 + 2, t0 + 10, 1, 2, 30, 40, "com.b", 10002, 0, 0, null, 1, true, true);
		svc.notifyTrafficLog(t0 + 3, 1000, 2000, true);
		svc.notifyTrafficLog(t0 + 4, 7, 8, false);
		drain();
		List<AppBytesTotal> totals = store.queryDailyReports(t0, t0 + 100);
		assertEquals(2, totals.size());
		for (AppBytesTotal b : totals) {
			if (b.appName.equals("com.a")) { assertEquals("10001", b.appId); assertEquals(311, b.totalBytes); }
			else { assertEquals("com.b", b.appName); assertEquals("10002", b.appId); assertEquals(70, b.totalBytes); }
		}
		assertEquals(3000L, store.queryMobileBytes(t0, t0 + 100));
	}

	@Test
	public void adRuleHitsAndBlockedAdsPerApp() {
		svc.notifyNetLog(t0, t0 + 1, 10, 20, 0, 0, "com.a", 10001, 0, 0, "r1", 32, true, false);
		svc.notifyNetLog(t0 + 1, t0 + 2, 5, 5, 10, 10, "com.a", 10001, 0, 0, "r1", 32, true, false);
		svc.notifyNetLog(t0 + 2, t0 + 3, 7, 8, 7, 8, "com.b", 10002, 0, 0, null, 1, true, false);
		svc.notifyTrafficLog(t0 + 3, 1, 1, false);
		drain();
		Map<String, AppADInfo> m = new HashMap<String, AppADInfo>();
		for (AppADInfo a : store.queryAppsADInfo(t0, t0 + 100)) m.put(a.getAppName(), a);
		assertEquals(2, m.size());
		AppADInfo a = m.get("com.a");
		assertEquals(2, a.getAdCount());
		assertEquals(40L, a.getAdBytes());
		assertEquals(Integer.valueOf(2), a.getRuleMap().get("r1"));
		assertEquals(1, a.getBlockedCount());
		assertEquals(Integer.valueOf(1), a.getBlockedRuleMap().get("r1"));
		assertEquals(40L, a.getAppTotalBytes());
		assertEquals(0, m.get("com.b").getAdCount());
		assertEquals(15L, m.get("com.b").getAppTotalBytes());
	}

	@Test
	public void cookieBlocksCountPerAppAndDomain() {
		svc.addCookieBlocked(1, "com.a", "h1.x.com", "x.com", "m1");
		svc.addCookieBlocked(1, "com.a", "h2.x.com", "x.com", "m2");
		svc.addCookieBlocked(2, "com.b", "y.com", "y.com", "m3");
		drain();
		List<BlockRecord> r = store.getAppCookieBlockedRecords(t0, System.currentTimeMillis() + 1);
		assertEquals(2, r.size());
		assertEquals("com.a", r.get(0).appName);
		assertEquals("x.com", r.get(0).domain);
		assertEquals(2, r.get(0).count);
		assertEquals("com.b", r.get(1).appName);
		assertEquals("y.com", r.get(1).domain);
		assertEquals(1, r.get(1).count);
	}

	@Test
	public void dataCategoryBlocksGroupPerApp() {
		svc.addDcBlocked(1, "com.a", "ads.a.com", 4);
		svc.addDcBlocked(2, "com.b", "v.b.com", 2);
		drain();
		List<BlockDataInfo> r = store.getAppBlockedData(10, 60);
		assertEquals(2, r.size());
		for (BlockDataInfo i : r) {
			String s = i.getBlockObjects().toString();
			if (i.getAppName().equals("com.a")) assertTrue(s, s.contains("ads.a.com"));
			else { assertEquals("com.b", i.getAppName()); assertTrue(s, s.contains("v.b.com")); }
		}
		assertTrue(store.getBlockedApps().contains("com.a"));
		assertEquals(2, store.getAppCookieBlockedCount(t0, System.currentTimeMillis() + 1, 60).size());
		assertTrue(store.getAppCookieBlockedCount(0, t0 - 1, 60).isEmpty());
	}

	@Test
	public void suspiciousRequestsKeepFiltersPerApp() {
		svc.addSuspiciousReq(1, "com.a", "h.com", 1, "f1");
		svc.addSuspiciousReq(1, "com.a", "h.com", 1, "f2");
		svc.addSuspiciousReq(2, "com.b", "k.com", 1, "f3");
		drain();
		List<SuspiciousActInfo> r = store.getSuspiciousActivities();
		assertEquals(2, r.size());
		assertEquals("com.a", r.get(0).getAppName());
		assertEquals(2, r.get(0).getFilters().size());
		assertTrue(r.get(0).getFilters().contains("f1"));
		assertEquals("com.b", r.get(1).getAppName());
		assertEquals("[f3]", r.get(1).getFilters().toString());
	}

	@Test
	public void appTrafficProfilesMergeAndTrackChanges() {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		svc.addAppTrafficProfile(7, pkg, "h.com", 2, (short) 80, (short) 6, 100);
		svc.addAppTrafficProfile(7, pkg, "h.com", 4, (short) 443, (short) 5, 50);
		drain();
		List<AppHostProfileInfo> r = store.getAppTrafficProfile(7);
		assertEquals(1, r.size());
		assertEquals("h.com", r.get(0).getHost());
		assertEquals(6, r.get(0).getDataCategory());
		assertEquals(3, r.get(0).getProtocols());
		assertEquals(150, r.get(0).getBytes());
		assertEquals("[80, 443]", r.get(0).getHosts().toString());
		List<AppProfileInfo> p = store.getProfileChanges();
		assertEquals(1, p.size());
		assertEquals(7, p.get(0).getAppId());
		assertEquals(pkg, p.get(0).getAppName());
		assertEquals(2, p.get(0).getChanges().size());
	}
}
