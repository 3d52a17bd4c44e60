package com.pelvitec.vpnui.profilingNprivacy;

import static com.pelvitec.app.EngineBinding.fromMenu;
import static com.pelvitec.app.EngineBinding.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.widget.ExpandableListView;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvitec.app.EngineBinding;
import com.pelvitec.asimov.ocengine.OCEngineService;
import com.pelvitec.asimov.ocengine.OCEngineServiceTest;
import com.pelvitec.asimov.ocengine.OCVPNService;
import com.pelvitec.asimov.ocengine.ShadowOCEngine;
import com.pelvitec.asimov.ocengine.profilingNprivacy.App;
import com.pelvitec.asimov.ocengine.profilingNprivacy.AppMgr;
import com.pelvitec.asimov.ocengine.profilingNprivacy.Host;
import com.pelvitec.asimov.ocengine.profilingNprivacy.Port;
import com.pelvitec.asimov.ocengine.profilingNprivacy.State;
import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.activity.HomeScreen;
import com.pelvitec.vpnui.profilingNprivacy.threestates.ThreeStateCheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfilingPrivacyScreensTest {
	static final String PKG = "com.example.app";
	Application app;

	@Before
	public void setUp() throws Exception {
		app = EngineBinding.fresh();
		PackageInfo pi = new PackageInfo();
		pi.packageName = PKG;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = PKG;
		pi.requestedPermissions = new String[] {Manifest.permission.INTERNET};
		shadowOf(app.getPackageManager()).installPackage(pi);
	}

	/** The engine holds the app blocked, with one blocked host and port. */
	static void engineHoldsApp(TYPE type) {
		App a = new App();
		a.setName(PKG);
		Host h = new Host("ads.example.com");
		h.setState(State.Disabled);
		h.addPort(new Port(443));
		h.getPort(443).setState(State.Disabled);
		a.setState(State.Disabled);
		a.setBytes(2048); // Profiling lists the busiest app first, above this app's own package
		a.addHost(h);
		AppMgr.getInstance(type).setApp(a);
	}

	static App engineApp(TYPE type) {
		return AppMgr.getInstance(type).getApps().get(0);
	}

	AppListActivity openList(Intent i) throws Exception {
		AppListActivity l = Robolectric.buildActivity(AppListActivity.class, i).setup().get();
		settle();
		return l;
	}

	static ThreeStateCheckBox rowBox(AppListActivity l) {
		View row = l.listView.getAdapter().getView(0, null, l.listView);
		return (ThreeStateCheckBox) row.findViewById(R.id.stateButton);
	}

	static Switch typeSwitch(AppListActivity l) {
		ViewGroup root = (ViewGroup) l.findViewById(android.R.id.content);
		return (Switch) ((ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(0)).getChildAt(1);
	}

	@Test
	public void profilingListShowsTheEnginesAppAndItsSwitchesSetTheEngine() throws Exception {
		engineHoldsApp(TYPE.Profiling);
		OCVPNService.setAppProfile(false);
		Intent i = fromMenu(R.id.profiling);
		AppListActivity l = openList(i);
		assertEquals(PKG, ((AppItem) l.listView.getAdapter().getItem(0)).app.getName());
		assertEquals(State.Disabled, rowBox(l).getState());
		Switch sw = typeSwitch(l);
		assertTrue(!sw.isChecked());
		sw.performClick();
		assertTrue(OCVPNService.isAppProfileEnabled());
		ThreeStateCheckBox box = rowBox(l);
		box.performClick(); // Disabled -> Ask
		box.performClick(); // Ask -> Enabled, down to the host and port
		assertEquals(State.Enabled, engineApp(TYPE.Profiling).getState());
		assertEquals(State.Enabled, engineApp(TYPE.Profiling).getHost("ads.example.com").getPort(443).getState());
		l = openList(i);
		assertTrue(typeSwitch(l).isChecked());
		assertEquals(State.Enabled, rowBox(l).getState());
	}

	@Test
	public void appDetailFromTheListShowsHostsAndPortsAndSetsAPortOnTheEngine() throws Exception {
		engineHoldsApp(TYPE.Profiling);
		OCVPNService.setAppProfile(true);
		AppListActivity l = openList(new Intent(app, AppListActivity.class).putExtra("Type", "Profiling"));
		l.listView.getAdapter().getView(0, null, l.listView).performClick();
		Intent i = shadowOf(l).getNextStartedActivity();
		AppDetailActivity d = Robolectric.buildActivity(AppDetailActivity.class, i).setup().get();
		ExpandableListView hosts = (ExpandableListView) ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		View host = hosts.getExpandableListAdapter().getGroupView(0, true, null, hosts);
		assertEquals("ads.example.com", ((TextView) host.findViewById(R.id.textViewHost)).getText().toString());
		View port = hosts.getExpandableListAdapter().getChildView(0, 0, true, null, hosts);
		assertEquals("443", ((TextView) port.findViewById(R.id.textViewPort)).getText().toString());
		port.findViewById(R.id.stateButton).performClick(); // Disabled -> Ask
		assertEquals(State.Ask, engineApp(TYPE.Profiling).getHost("ads.example.com").getPort(443).getState());
		d = Robolectric.buildActivity(AppDetailActivity.class, i).setup().get();
		hosts = (ExpandableListView) ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		port = hosts.getExpandableListAdapter().getChildView(0, 0, true, null, hosts);
		assertEquals(State.Ask, ((ThreeStateCheckBox) port.findViewById(R.id.stateButton)).getState());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void appDetailHasRoomForEveryHostAndPortAboveClose() throws Exception {
		App a = new App();
		a.setName(PKG);
		for (int n = 0; n < 4; n++) {
			Host h = new Host("h" + n + ".example.com");
			h.addPort(new Port(443));
			a.addHost(h);
		}
		AppMgr.getInstance(TYPE.Profiling).setApp(a);
		Intent i = new Intent(app, AppDetailActivity.class).putExtra("PackageName", PKG).putExtra("Type", "Profiling");
		AppDetailActivity d = Robolectric.buildActivity(AppDetailActivity.class, i).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		ExpandableListView hosts = (ExpandableListView) root.getChildAt(1);
		hosts.expandGroup(0);
		settle();
		assertEquals(5, hosts.getChildCount()); // four hosts and the first one's port, all on screen
		assertTrue(hosts.getChildAt(4).getBottom() <= hosts.getHeight());
		View close = root.getChildAt(2);
		assertTrue(close.getTop() >= hosts.getBottom() && close.getBottom() <= root.getHeight());
	}

	@Test
	public void privacyListFromTheProtectTabShowsAndSetsTheEnginesCookieStates() throws Exception {
		engineHoldsApp(TYPE.Privacy);
		OCVPNService.setSafeBrowser(false);
		app.getSharedPreferences("vpn_prefs", 0).edit().putBoolean("more_settings", true).commit();
		HomeScreen h = Robolectric.buildActivity(HomeScreen.class).setup().get();
		((ViewPager) h.findViewById(R.id.pager_home)).setCurrentItem(4);
		settle();
		ViewGroup scroll = (ViewGroup) ((ViewGroup) h.getSupportFragmentManager().findFragmentByTag("android:switcher:2131558442:4").getView()).getChildAt(0);
		((ViewGroup) scroll.getChildAt(0)).getChildAt(6).performClick(); // "Privacy"
		Intent i = shadowOf(h).getNextStartedActivity();
		AppListActivity l = openList(i);
		int row = ((AppItem) l.listView.getAdapter().getItem(0)).app.getName().equals(PKG) ? 0 : 1;
		ThreeStateCheckBox box = (ThreeStateCheckBox) l.listView.getAdapter().getView(row, null, l.listView).findViewById(R.id.stateButton);
		assertEquals(app.getString(R.string.state_blocked), ((TextView) box.findViewById(R.id.label)).getText().toString());
		typeSwitch(l).performClick();
		assertTrue(OCVPNService.isSafeBrowserEnabled());
		box.performClick(); // Disabled -> Ask: Privacy pushes Ask down to the hosts
		assertEquals(State.Ask, engineApp(TYPE.Privacy).getHost("ads.example.com").getState());
		l = openList(i);
		assertTrue(typeSwitch(l).isChecked());
		box = (ThreeStateCheckBox) l.listView.getAdapter().getView(row, null, l.listView).findViewById(R.id.stateButton);
		assertEquals(State.Ask, box.getState());
	}

	@Test
	public void enginesNewConnectionPromptShowsAndItsBlockReachesTheEngine() throws Exception {
		OCEngineService s = OCEngineServiceTest.start();
		s.notifyOutConnection(7, 42, 10050, PKG, "ads.example.com", "10.1.2.3", (short) 443, false);
		OCEngineServiceTest.idle();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(d).getMessage().toString().contains("is connecting to ads.example.com , port 443."));
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Block, answered on the engine's thread that raised it
		OCEngineServiceTest.idle();
		assertEquals(State.Disabled, engineApp(TYPE.Profiling).getHost("ads.example.com").getPort(443).getState());
		// the prompt sends its "blocked" flag (true for Block), which AppMgr.newItemDecided hands on as is
		assertTrue(ShadowOCEngine.calls.toString(), ShadowOCEngine.calls.contains("outConnectionDecided(7, 42, true, false)"));
	}
}
