/*
 * Hosts a PerAppAdsFragment for one app. onCreate reads the package name and the ad and total
 * traffic counts from the launching intent and forwards them unchanged as fragment arguments under
 * the same keys. Missing traffic extras default to 0, and a missing package name stays null.
 */
package com.pelvitec.vpnui.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.facebook.AppEventsLogger;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.views.PerAppAdsFragment;

public class AdRulesActivity extends FragmentActivity {
	private String pkgName = null;
	private long adTraffic;
	private long totalTraffic;
	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		pkgName = getIntent().getStringExtra("key_pkg_name");
		adTraffic = getIntent().getLongExtra("AD_TRAFFIC", 0);
		totalTraffic = getIntent().getLongExtra("TOTAL_TRAFFIC", 0);
		actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		// A restored activity keeps its fragment, so nothing is added again.
		if (savedInstanceState != null)
			return;
		
		FragmentManager manager = getSupportFragmentManager();
		
		Fragment f = manager.findFragmentByTag("AdRulesFragment");
		if (f == null) {
			f = new PerAppAdsFragment();
			Bundle args = new Bundle();
			args.putString("key_pkg_name", pkgName);
			args.putLong("AD_TRAFFIC", adTraffic);
			args.putLong("TOTAL_TRAFFIC", totalTraffic);
			f.setArguments(args);
		}
		
        // A new fragment is added; one that is already attached but hidden is only shown.
        if (!f.isAdded()) {
        	manager.beginTransaction().add(R.id.fragment_container, f, "AdRulesFragment").commit(); 
	    } else if (f.isHidden()) {
	    	manager.beginTransaction().show(f).commit();
	    }
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
	}
}
