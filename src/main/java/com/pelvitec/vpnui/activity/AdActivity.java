/*
 * Shows the ad-blocking statistics screen. It places a single AdStatsFragment in the container and
 * puts an on/off switch in the action bar. The switch is read from VpnUtils.isAdBlockActive()
 * whenever the menu is built or prepared. Each user toggle writes the VPN state through
 * VpnUtils.setVpnState and, if the stats fragment is attached, asks it to refresh. onResume
 * invalidates the menu so the switch is re-synced each time the screen returns.
 */
package com.pelvitec.vpnui.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.facebook.AppEventsLogger;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.util.VpnUtils;
import com.pelvitec.vpnui.views.AdStatsFragment;

public class AdActivity extends FragmentActivity implements CompoundButton.OnCheckedChangeListener {
	private Switch toggleSwitch;
	private MenuItem sslSwitchItem;
	private ActionBar actionBar;
	
	/**
	 * The listener is detached while the checked state is set, so syncing the switch does not fire
	 * onCheckedChanged and write the VPN state back; it is reattached afterwards. Does nothing
	 * until onCreateOptionsMenu has assigned the switch.
	 */
	private void updateSwitchState() {
		if (toggleSwitch != null) {
			toggleSwitch.setOnCheckedChangeListener(null);
			toggleSwitch.setChecked(VpnUtils.isAdBlockActive());
			toggleSwitch.setOnCheckedChangeListener(this);
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		// Checked maps to 1 and unchecked to 0.
		VpnUtils.setVpnState(isChecked ? 1 : 0); 
		// Update statistic chart if the fragment already loaded
		FragmentManager fmgr = getSupportFragmentManager();
		// The tag must match the one used when the fragment is added in onCreate.
		Fragment adsFragment = fmgr.findFragmentByTag("AdStatsFragment");
		if (adsFragment != null) {
			AdStatsFragment.refreshStats();
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        setContentView(R.layout.activity_main);
        actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.ad_monitor);
        
        // On recreation the fragment manager restores the fragment added earlier, so adding it
        // again would stack a second copy.
        if (savedInstanceState != null) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment f = fragmentManager.findFragmentByTag("AdStatsFragment");
        if (f == null) {
        	f = new AdStatsFragment();
        }

    FragmentTransaction transaction = fragmentManager.beginTransaction();
        
        if (!f.isAdded()) {
        	transaction.add(R.id.fragment_container, f, "AdStatsFragment"); 
	    } else if (f.isHidden()) {
	    	transaction.show(f);
	    }
        
        transaction.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The action view of my_ssl_switch is cast to Switch, so the menu resource must declare a
		// Switch there.
		getMenuInflater().inflate(R.menu.ssl_menu, menu);
		sslSwitchItem = menu.findItem(R.id.my_ssl_switch);
		toggleSwitch = (Switch) sslSwitchItem.getActionView();
		
		updateSwitchState();
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		updateSwitchState();
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
		// Forces onPrepareOptionsMenu, which re-reads the ad block state that may have changed
		// while the screen was away.
		invalidateOptionsMenu();
	}
}
