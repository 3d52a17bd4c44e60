/*
 * Shows the app list (ManageAppsFragment in ALLAPPS mode), optionally for one DomainSSLInfo.
 * launch passes the domain as a parcelable extra. onCreate reads it back, uses its domain as the
 * title and adds the fragment through the framework FragmentManager. Whether a domain was given
 * decides how the Up button leaves the screen.
 */
package com.pelvitec.vpnui.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.facebook.AppEventsLogger;
import com.pelvitec.asimov.ocengine.common.DomainSSLInfo;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.views.AppListMode;
import com.pelvitec.vpnui.views.ManageAppsFragment;

public class ManageAppsScreen extends VPNBaseActivity {
    
    private static final TaggedLogger LOG = TaggedLogger.getInstance(ManageAppsScreen.class);
   
    private DomainSSLInfo     domainInfo;
    
    // -- Starts this screen for the given domain
    public static void launch( Context baseContext, DomainSSLInfo info ) {
	Intent i  = new Intent( baseContext, ManageAppsScreen.class );	
	// The "domainSSLInfo" key must match the one onCreate reads, or domainInfo ends up null.
	i.putExtra( "domainSSLInfo", info );
	baseContext.startActivity(i);	
    }
    
    // -- get information
    public final DomainSSLInfo getDomainInfo() { return domainInfo; }
    
    
    /**
     * Called when the activity is first created.
     * 
     * @param savedInstanceState
     *            If the activity is being re-initialized after previously being
     *            shut down then this Bundle contains the data it most recently
     *            supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it
     *            is null.</b>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	// Null when the screen is opened without launch. The title is then left unchanged.
	domainInfo = (DomainSSLInfo)this.getIntent().getParcelableExtra("domainSSLInfo");                    
	if (domainInfo != null) this.setTitle(domainInfo.domain); 
	
	setContentView(R.layout.activity_manage_apps);
	
	Fragment manageFragment = new ManageAppsFragment();	    	    
	Bundle args = new Bundle();
	// The list mode goes under the same R.string.arg key that HomeScreen uses for its tab
	// fragments' billing period.
	args.putSerializable(getString(R.string.arg),AppListMode.ALLAPPS);
	manageFragment.setArguments(args);

	FragmentManager fragmentManager = getFragmentManager();
	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	fragmentTransaction.add(R.id.fragment_container, manageFragment);
	fragmentTransaction.commit();
		
	
	this.getActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result =  true;
	switch (item.getItemId()) {
        // With a domain, finishing returns to whichever screen called launch. Without one,
        // navigateUpFromSameTask goes to the declared parent activity.
        case android.R.id.home:
            // Up acts the same as back
            if(domainInfo == null){
                NavUtils.navigateUpFromSameTask(this);
            } else {
        	this.finish();
            }
            break;
        default:
            // Any other item is handled by VPNBaseActivity, and its result is returned.
            result = super.onOptionsItemSelected(item);
            break;
        }
	return result ;
    }
    
    @Override
    protected void onResume() {
	super.onResume();
	AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
    }
}
