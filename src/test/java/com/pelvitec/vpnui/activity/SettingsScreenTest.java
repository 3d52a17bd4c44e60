package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelvitec.app.EngineBinding;
import com.pelvitec.asimov.ocengine.OCVPNService;
import com.pelvitec.asimov.ocengine.notification.OCNotificationManager;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.util.VpnPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	Application app;
	BatterySettings settings;
	PreferenceFragment prefs;

	@Before
	public void setUp() throws Exception {
		app = EngineBinding.fresh();
		// opened as the app opens it: the home screen's menu
		open(EngineBinding.fromMenu(R.id.action_settings));
	}

	void open(Intent intent) {
		settings = Robolectric.buildActivity(BatterySettings.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** A tap on the entry's row, as the list hands it to the preference. */
	Preference tap(int key) {
		Preference p = prefs.findPreference(app.getString(key));
		ListView list = (ListView) prefs.getView().findViewById(android.R.id.list);
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getItem(i) == p) {
				list.performItemClick(null, i, 0);
				shadowOf(Looper.getMainLooper()).idle();
				return p;
			}
		}
		throw new AssertionError("no row for " + p);
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	boolean checked(int key) {
		return ((CheckBoxPreference) prefs.findPreference(app.getString(key))).isChecked();
	}

	@Test
	public void checkboxesReachTheServiceAndEntriesOpenTheirScreens() throws Exception {
		tap(R.string.oc_privacy_setting);
		assertEquals(checked(R.string.oc_privacy_setting), OCVPNService.isSafeBrowserEnabled());
		tap(R.string.oc_privacy_setting);
		assertEquals(checked(R.string.oc_privacy_setting), OCVPNService.isSafeBrowserEnabled());
		tap(R.string.oc_sb_blk_all_cookies_key);
		assertEquals(checked(R.string.oc_sb_blk_all_cookies_key), OCVPNService.isBlockAllCookieEnabled());
		tap(R.string.key_oc_notification_setting);
		assertTrue(!checked(R.string.key_oc_notification_setting) && !OCNotificationManager.getInstance().isShowNotificationEnable());
		tap(R.string.key_oc_reboot_vpn_connect_setting);
		assertTrue(!checked(R.string.key_oc_reboot_vpn_connect_setting) && !VpnPreferences.isRebootVpnConnect(app));

		tap(R.string.key_feedback);
		assertEquals(FeedbackActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		tap(R.string.key_faq);
		Intent faq = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1/faq", faq.getAction() + " " + faq.getDataString());
		tap(R.string.key_terms);
		assertEquals("terms_of_service", shadowOf(app).getNextStartedActivity().getStringExtra("type"));
		tap(R.string.key_privacy_policy);
		assertEquals("privacy_policy", shadowOf(app).getNextStartedActivity().getStringExtra("type"));
		tap(R.string.key_patents);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("patents"));

		// seven taps on the version unlock the advanced settings
		for (int i = 0; i < 6; i++) tap(R.string.key_version);
		assertTrue(!VpnPreferences.isMoreSettings(app));
		tap(R.string.key_version);
		assertTrue(VpnPreferences.isMoreSettings(app));
		assertEquals("Advanced Settings enabled.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void certificateCheckboxOpensTheInstallerAndUnticksToTheSecuritySettings() throws Exception {
		assertTrue(!checked(R.string.key_oc_certificate_setting));
		tap(R.string.key_oc_certificate_setting);
		assertEquals(InstallCertificate.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.isFinishing());
		assertTrue(app.getSharedPreferences("vpn_prefs", 0).getBoolean("user_want_cert", false));

		// next visit with the box ticked, as when the system's CA folder holds the certificate (a device path this host lacks)
		open(new Intent(app, BatterySettings.class));
		((CheckBoxPreference) prefs.findPreference(app.getString(R.string.key_oc_certificate_setting))).setChecked(true);
		tap(R.string.key_oc_certificate_setting); // untick: the uninstall question
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		press(ask, DialogInterface.BUTTON_NEGATIVE); // cancel ticks it again
		assertTrue(checked(R.string.key_oc_certificate_setting));
		tap(R.string.key_oc_certificate_setting);
		press(ask, DialogInterface.BUTTON_POSITIVE);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("android.settings.SECURITY_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
		assertTrue(!app.getSharedPreferences("vpn_prefs", 0).getBoolean("user_want_cert", true));
	}
}
