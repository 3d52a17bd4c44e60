package com.pelvitec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.security.KeyChain;

import com.pelvitec.asimov.cert.CertificateUtils;
import com.pelvitec.asimov.ocengine.OCVPNService;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.db.StatisticService;
import com.pelvitec.asimov.ocengine.ShadowOCEngine;
import com.pelvitec.asimov.ocengine.ad.AdCfg;
import com.pelvitec.asimov.ocengine.ad.AdState;
import com.pelvitec.asimov.ocengine.common.BlockDataInfo;
import com.pelvitec.asimov.ocengine.common.DomainSSLInfo;
import com.pelvitec.asimov.ocengine.common.TestCallbackStub;
import com.pelvitec.asimov.ocengine.common.TestClass;
import com.pelvitec.asimov.ocengine.common.TestResponse;
import com.pelvitec.asimov.ocengine.datacontrol.DataCategory;
import com.pelvitec.asimov.ocengine.datacontrol.DataCondition;
import com.pelvitec.asimov.ocengine.profilingNprivacy.App;
import com.pelvitec.asimov.ocengine.profilingNprivacy.AppCookieBlockedInfo;
import com.pelvitec.asimov.ocengine.profilingNprivacy.AppListener;
import com.pelvitec.asimov.ocengine.profilingNprivacy.State;
import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The screens' ServiceApiManager, bound by its own handler, reaching EngineBridge through OcVpnProxy's parcels. */
@RunWith(RobolectricTestRunner.class)
public class ServiceApiManagerBinderTest {
	ServiceApiManager sam;
	int transactions;

	@Before
	public void bind() throws Exception {
		ShadowOCEngine.reset();
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.pelvitec.asimov.service.BIND", null, app, OCVPNService.class);
		final IBinder bridge = Robolectric.buildService(OCVPNService.class, bind).create().get().onBind(bind);
		// A binder of another process: no local interface, so asInterface must use the proxy.
		IBinder remote = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				transactions++;
				return bridge.transact(code, data, reply, flags);
			}
		};
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, OCVPNService.class), remote);
		sam = ServiceApiManager.getInstance();
		for (int i = 0; i < 500 && !sam.isConnected(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(10);
		}
		assertTrue(sam.isConnected());
	}

	@Test
	public void callsReachTheEngineSideAndReadBack() throws Exception {
		AdCfg ad = new AdCfg();
		ad.setName("doubleclick");
		ad.setState(AdState.Block);
		sam.applyAdConfig(ad);
		assertEquals(AdState.Block, sam.getAdConfig("doubleclick").getState());
		assertEquals(1, sam.service.getAdConfigs().size());
		sam.setMode(1); // the ad-block switch, read back by VpnUtils.getAdBlockMode
		assertEquals(1, sam.getAdBlockMode());
		sam.setMode(0);
		assertEquals(0, sam.getAdBlockMode());
		assertEquals(0, ShadowOCEngine.adBlockMode);
		assertFalse(ShadowOCEngine.calls.toString().contains("VPNDisabled")); // the tunnel is left alone

		sam.applyLimit(1500); // SetDataPlanPref's megabytes, read back in bytes by DataManagerFragment
		assertEquals(1500000000L, sam.getMonthlyLimit());
		sam.setHighThreshold(90);
		assertEquals(90, sam.getHighThresholdPercent());
		sam.setLowThreshold(70);
		assertEquals(70, sam.getLowThresholdPercent());
		sam.setCondition(DataCondition.DAILY_LIMIT, true);
		assertTrue(sam.isConditionActive(DataCondition.DAILY_LIMIT));
		sam.setCategoryLimit(DataCategory.DATA_CATEGORY_VIDEO, 5);
		assertEquals(5, sam.getCategoryConditionMask(DataCategory.DATA_CATEGORY_VIDEO));

		final List<App> changed = new ArrayList<App>();
		sam.addListener(TYPE.Privacy, new AppListener.Stub() {
			public void onAppChanged(App a) { changed.add(a); }
		});
		App app = new App();
		app.setName("com.example.mail");
		app.setState(State.Disabled);
		sam.applyApp(TYPE.Privacy, app);
		List<App> apps = sam.getApps(TYPE.Privacy);
		assertEquals("com.example.mail", apps.get(0).getName());
		assertEquals(State.Disabled, apps.get(0).getState());
		assertEquals("com.example.mail", changed.get(0).getName());

		sam.setDomainSslMode("bank.example.com", 2);
		DomainSSLInfo[] ssl = sam.getDomainSSLInfos(null);
		assertEquals("bank.example.com", ssl[0].domain);

		assertEquals(0, sam.addBypassApp("com.example.bank"));
		assertEquals(0, sam.removeBypassApp("com.example.bank"));

		sam.setSslInterceptEnabled(true);
		assertTrue(sam.isSslInterceptEnabled());
		sam.setTypeEnabled(TYPE.Profiling, true);
		assertTrue(sam.isTypeActive(TYPE.Profiling));
		sam.setSafeBrowsingEnabled(true);
		assertTrue(sam.isSafeBrowsingEnabled());
		sam.setBlockAllCookies(true);
		assertTrue(sam.isBlockAllCookiesEnabled());
		SharedPreferences prefs = AppContext.appContext.getSharedPreferences("com.pelvitec.oc", Context.MODE_PRIVATE);
		assertTrue(prefs.getBoolean("KEY_SERVER_SSL_SETTING", false) && prefs.getBoolean("KEY_APP_PROFILE_SETTING", false)
				&& prefs.getBoolean("KEY_SAFE_BROWSER_SETTING", false) && prefs.getBoolean("KEY_BLOCK_ALL_COOKIE_SETTING", false));

		sam.pauseRestrictions();
		assertEquals(30, sam.getRemainingMinutesOfPause(), 1); // whole minutes left
		sam.resumeRestrictions();
		assertEquals(0, sam.getRemainingMinutesOfPause());
		assertEquals("com.pelvitec.oc", sam.getDeviceInfo().get("package"));
		Intent install = sam.getCaInstallIntent(); // InstallCertificate's CA installer
		assertEquals("android.credentials.INSTALL", install.getAction());
		assertArrayEquals(CertificateUtils.getCaCertificate().getEncoded(), install.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE));

		// A list filled from the statistics store: a data-category block recorded by the engine side.
		StatisticService.getInstance().addDcBlocked(10123, "com.example.video", "cdn.example.com", 4);
		List<BlockDataInfo> blocked = sam.getBlockedData();
		for (int i = 0; i < 200 && blocked.isEmpty(); i++, Thread.sleep(10)) blocked = sam.getBlockedData();
		assertEquals("com.example.video", blocked.get(0).getAppName());
		assertEquals("cdn.example.com", blocked.get(0).getBlockObjects().get(0).getHost());

		StatisticService.getInstance().addCookieBlocked(10124, "com.example.news", "news.example.com", "tracker.example.net", "uid=");
		List<AppCookieBlockedInfo> cookies = sam.getCookieBlockedInfo(0L, Long.MAX_VALUE);
		for (int i = 0; i < 200 && cookies.isEmpty(); i++, Thread.sleep(10)) cookies = sam.getCookieBlockedInfo(0L, Long.MAX_VALUE);
		assertEquals("com.example.news", cookies.get(0).getAppName()); // CookieLoader picks the app by name
		assertEquals("tracker.example.net", cookies.get(0).getCookieBlockedInfo().get(0).getDomainName());

		final List<Integer> codes = new ArrayList<Integer>();
		TestClass criteria = new TestClass();
		sam.service.registerCallback(7, criteria, new TestCallbackStub() {
			public void reportCode(int code) { codes.add(code); }
			public void reportResponse(TestResponse r) { }
			public IBinder asBinder() { return this; }
		});
		assertEquals("[7]", codes.toString());
		assertEquals(7, sam.service.getTestClass(7).code);
		assertTrue(transactions > 20);
	}
}
