package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.pelvitec.app.EngineBinding;
import com.pelvitec.asimov.service.Z7BroadcastReceiver;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.util.VpnPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

/** The first-run and reboot screens: terms, VPN consent, the terms/privacy tabs, the data-restricted notice. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingScreensTest {
	static final String FAKESERVICE = "com.pelvitec.asimov.ocengine.FAKESERVICE";
	Application app;

	@Before
	public void setUp() throws Exception {
		app = EngineBinding.fresh();
	}

	String next() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	boolean engineStarted() {
		return shadowOf(app).getAllStartedServices().stream().anyMatch(i -> FAKESERVICE.equals(i.getAction()));
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readTermsAgreeEnablesTheVpnAndItsBroadcastLeadsToTheCertificate() throws Exception {
		ReadTerms terms = Robolectric.buildActivity(ReadTerms.class).setup().get();
		assertEquals("file:///android_asset/terms_and_conditions.htm", shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
		terms.findViewById(R.id.agree).performClick();
		InstallVPN vpn = Robolectric.buildActivity(InstallVPN.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals(View.GONE, vpn.findViewById(R.id.progress).getVisibility()); // until consent is given
		ShadowVpnService.setPrepareResult(null); // consent already given
		vpn.findViewById(R.id.enable_vpn_button).performClick();
		assertTrue(engineStarted());
		assertEquals(View.VISIBLE, vpn.findViewById(R.id.progress).getVisibility());
		// OCVPNService's broadcast once the tunnel is up
		app.sendBroadcast(new Intent("com.pelvitec.asimov.ocengine.vpnservice.notify").putExtra("vpn_status", 1));
		assertEquals(InstallCertificate.class.getName(), next());
		assertTrue(vpn.isFinishing());
	}

	@Test
	public void ocOpensTermsAndPrivacyTabsAndAgreeAsksConsentThenTheCertificate() throws Exception {
		OC oc = Robolectric.buildActivity(OC.class).setup().get();
		String[] links = {"terms_of_service", "privacy_policy"};
		int[] ids = {R.id.read_terms_text, R.id.read_privacy_text};
		String[] pages = {"terms.htm", "privacy.htm"};
		for (int i = 0; i < 2; i++) {
			oc.findViewById(ids[i]).performClick();
			Intent doc = shadowOf(app).getNextStartedActivity();
			assertEquals(links[i], doc.getStringExtra("type"));
			PrivacyPolicyTerms tabs = Robolectric.buildActivity(PrivacyPolicyTerms.class, doc).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(i, tabs.getActionBar().getSelectedNavigationIndex());
			WebView page = null;
			ViewGroup container = (ViewGroup) tabs.findViewById(R.id.fragment_container);
			for (int c = 0; c < container.getChildCount(); c++) {
				if (container.getChildAt(c).getVisibility() == View.VISIBLE) page = (WebView) container.getChildAt(c).findViewById(R.id.webView);
			}
			assertEquals("file:///android_asset/" + pages[i], shadowOf(page).getLastLoadedUrl());
		}

		ShadowVpnService.setPrepareResult(new Intent("consent"));
		oc.findViewById(R.id.agree_button).performClick();
		assertTrue(app.getSharedPreferences("vpn_prefs", 0).getBoolean("vpn_terms_agreed", false));
		assertTrue(engineStarted());
		ShadowActivity.IntentForResult consent = shadowOf(oc).getNextStartedActivityForResult();
		assertEquals("consent", consent.intent.getAction());
		shadowOf(oc).receiveResult(consent.intent, OC.RESULT_OK, null);
		assertEquals(InstallCertificate.class.getName(), next());
	}

	@Test
	public void afterBootTheConsentIsAskedAgainAndDecliningCanTurnOffTheReconnect() throws Exception {
		ShadowVpnService.setPrepareResult(new Intent("consent"));
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		new Z7BroadcastReceiver().onReceive(app, boot);
		PrepareVPNAfterReboot ask = Robolectric.buildActivity(PrepareVPNAfterReboot.class, shadowOf(app).getNextStartedActivity()).setup().get();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE); // no VPN
		AlertDialog startup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connect VPN at startup?", shadowOf(startup).getTitle().toString());
		press(startup, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(!VpnPreferences.isRebootVpnConnect(app));
		assertTrue(ask.isFinishing());

		// with the reconnect on, yes goes to the system consent and on to the engine
		VpnPreferences.setRebootVpnConnect(app, true);
		new Z7BroadcastReceiver().onReceive(app, boot);
		ask = Robolectric.buildActivity(PrepareVPNAfterReboot.class, shadowOf(app).getNextStartedActivity()).setup().get();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult consent = shadowOf(ask).getNextStartedActivityForResult();
		shadowOf(ask).receiveResult(consent.intent, PrepareVPNAfterReboot.RESULT_OK, null);
		assertTrue(engineStarted());
		assertTrue(ask.isFinishing());
	}

	@Test
	public void dataRestrictedNoticeStoresDoNotShowAndOpensDataUsage() throws Exception {
		InfoOCDataRestrictedActivity info = Robolectric.buildActivity(InfoOCDataRestrictedActivity.class).setup().get();
		CheckBox doNotShow = (CheckBox) info.findViewById(R.id.checkBoxDoNotShow);
		doNotShow.setChecked(true);
		((ViewGroup) doNotShow.getParent()).getChildAt(2).performClick(); // Settings
		assertTrue(!app.getSharedPreferences("vpn_prefs", 0).getBoolean("enable_data_restrict_detect", true));
		assertEquals("com.android.settings.Settings$DataUsageSummaryActivity", next());
		assertTrue(info.isFinishing());
	}
}
