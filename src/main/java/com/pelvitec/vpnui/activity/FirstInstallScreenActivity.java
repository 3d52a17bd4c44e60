/*
 * Runs the first-run flow: a ViewPager of intro pages from FirstInstallPagerAdapter, with an
 * indicator bound to it. The flow leaves through goToHome, reached either when the terms are
 * agreed or when a VPN permission result comes back OK. Back presses walk back through the pages
 * before leaving the activity. onStart and onStop log entering and leaving the intro.
 */
package com.pelvitec.vpnui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.facebook.AppEventsLogger;
import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.util.VpnPreferences;

public class FirstInstallScreenActivity extends FragmentActivity {

	private static final TaggedLogger LOG = TaggedLogger
			.getInstance(FirstInstallScreenActivity.class);

	private ViewPager pager;
	private PagerAdapter pagerAdapter;

	/**
	 * Setup is marked complete before HomeScreen starts with key_vpn_prepare set to true. The
	 * activity then finishes, so back does not return to the intro.
	 */
	private void goToHome() {
		VpnPreferences.setOcSetupComplete(FirstInstallScreenActivity.this);

		final Intent intent = new Intent();
		intent.putExtra("key_vpn_prepare", true);
		intent.setClass(getApplicationContext(), HomeScreen.class);
		this.startActivity(intent);
		this.finish();
	}

	/**
	 * Callback for terms screen, if the user accepts it, this method will be
	 * invoked
	 */
	public final void onTermsAgreed() {
		AppEvents.logContentView("Provisioning", "Prov_TermsAgreed");
		VpnPreferences
				.setVpnTermsAgreed(FirstInstallScreenActivity.this.getApplicationContext());
		this.goToHome();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request codes 0 and 2, RESULT_OK clears the disable reason, tries to open the tunnel
		// and goes home. A failure to open the tunnel is only printed, and the user still goes
		// home. Only request code 0 logs a cancelled result, and the screen then stays open.
		switch (requestCode) {
		case 0: {
			LOG.debug("Permission " + resultCode);
			if (resultCode == RESULT_OK) {
				LOG.info("VPN permission granted");
				AppEvents.logContentView("VPN","VPN_PermissionGranted");
				// clear disable reason
				AppContext.clearDisableReason();
				try {
					ServiceApiManager.getInstance().openVpnTunnel();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				this.goToHome();
			} else if (resultCode == RESULT_CANCELED) {
				LOG.info("VPN permission rejected");
				AppEvents.logContentView("VPN","VPN_PermissionRejected");
			}
			break;
		}
		case 2: {

			if (resultCode == RESULT_OK) {
				LOG.debug("VPN permission already granted");
				// clear disable reason
				AppContext.clearDisableReason();
				try {
					ServiceApiManager.getInstance().openVpnTunnel();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				this.goToHome();
			}
			break;
		}
		default:
			break;
		}

	}

	@Override
	public void onBackPressed() {
		// On any page past the first, back moves one page left instead of closing.
		if (pager.getCurrentItem() == 0) {
			super.onBackPressed();
		} else {
			pager.setCurrentItem(pager.getCurrentItem() - 1);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_install_screen);

		pager = (ViewPager) findViewById(R.id.pager);
		pagerAdapter = new FirstInstallPagerAdapter(this, getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		com.viewpagerindicator.f indicator = (com.viewpagerindicator.f) findViewById(R.id.indicator);
		indicator.a(pager);

	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		AppEvents.logContentView("Foreground", "Entering_Intro_Screens");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AppEvents.logContentView("Background", "Leaving_Intro_Screens");
	}
}
