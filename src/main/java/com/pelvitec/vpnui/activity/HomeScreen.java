package com.pelvitec.vpnui.activity;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.facebook.AppEventsLogger;
import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.control.CaManager;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;
import com.pelvitec.util.LocationConnectionResult;
import com.pelvitec.vpnui.protect.ProtectFragment;
import com.pelvitec.vpnui.util.VpnPreferences;
import com.pelvitec.vpnui.util.VpnUtils;
import com.pelvitec.vpnui.views.BillingPeriod;
import com.pelvitec.vpnui.views.DataManagerFragment;
import com.pelvitec.vpnui.views.QoeStatsFragment;
import com.pelvitec.vpnui.views.SavingsFragment;
import com.pelvitec.vpnui.views.TrackerStatsFragment;
import com.pelvitec.vpnui.views.TrackerStatsHost;

import java.util.Calendar;

/**
 * The home screen hosts the tabs which are used to navigate to different
 * functionality
 */
public class HomeScreen extends VPNBaseActivity implements ActionBar.TabListener, TrackerStatsHost {
    /**
     * Set in onCreate and read by the static shouldPromptCertificate, so that helper depends on a
     * HomeScreen having been created first.
     */
    public static Context appContext;
    static final TaggedLogger LOG = TaggedLogger.getInstance(HomeScreen.class);
    private HomePagerAdapter pagerAdapter = null;
    private ViewPager     viewPager    = null;
    private boolean       dialogShowing = false;

    /**
     * Handed to the next DataManagerFragment created and then cleared, so only one fragment
     * instance ever receives a pending data check.
     */
    boolean               dataCheckPending    = false;

    /** Set while an error resolution or error dialog is in progress */
    private boolean       resolvingError = false;

    @Override
    public final boolean isLoaded() { return dialogShowing; }
    @Override
    public final void reset() { dialogShowing = true; }
    @Override
    public final void cancel() { dialogShowing = false; }

    
    // -- Builds the arguments bundle for a tab fragment
    private Bundle createFragmentArgs( BillingPeriod billingPeriod ) {
        // The key comes from a string resource, and ManageAppsScreen builds its fragment arguments
        // with the same key, so anything reading these arguments must use that resource too.
        Bundle args = new Bundle();
        args.putSerializable(getString(R.string.arg),billingPeriod);
        return args;
    }

    // -- Tab fragment factories
    static Fragment createTrackerStatsFragment(HomeScreen screen, BillingPeriod billingPeriod) {
        TrackerStatsFragment trackerFragment = new TrackerStatsFragment();
        trackerFragment.setPeriod(billingPeriod);
        trackerFragment.setArguments(screen.createFragmentArgs(billingPeriod));
        return trackerFragment;
    }
    
    // -- Enables savings when the intent asks for VPN preparation
    private void handleVpnPrepareIntent(Intent i) {
		// The extra is absent on an ordinary launch, and the default of false means savings are
		// enabled only on explicit request.
		if (i.getBooleanExtra("key_vpn_prepare", false)) {
		    enableSavings();
		}
    }

    // -- Refreshes the fragment shown at the given tab position
    static void resumeTabFragment(HomeScreen screen, int position) {
        switch (position) {
            case 0:
                {
                    // The cast ties position 0 to SavingsFragment. Reordering the pager pages
                    // without reordering these cases would throw ClassCastException.
                    SavingsFragment savingsFragment = (SavingsFragment) screen.getSupportFragmentManager()
                            .findFragmentByTag("android:switcher:2131558442:" + position);
                    if (savingsFragment != null) {
                        savingsFragment.onResume();
                    }
                    break;
                }
            case 1:
                {
                    TrackerStatsFragment trackerFragment = (TrackerStatsFragment) screen.getSupportFragmentManager()
                            .findFragmentByTag("android:switcher:2131558442:" + position);
                    if (trackerFragment != null) {
                        trackerFragment.onResume();
                    }
                    break;
                }
            case 2:
                {
                    DataManagerFragment dataFragment = (DataManagerFragment) screen.getSupportFragmentManager()
                            .findFragmentByTag("android:switcher:2131558442:" + position);
                    if (dataFragment != null) {
                        dataFragment.onResume();
                    }
                    break;
                }
            case 3:
                {
                    QoeStatsFragment qoeFragment = (QoeStatsFragment) screen.getSupportFragmentManager()
                            .findFragmentByTag("android:switcher:2131558442:" + position);
                    if (qoeFragment != null) {
                        qoeFragment.onResume();
                    }
                    break;
                }
            case 4:
                {
                    ProtectFragment protectFragment = (ProtectFragment) screen.getSupportFragmentManager()
                            .findFragmentByTag("android:switcher:2131558442:" + position);
                    if (protectFragment != null) {
                        protectFragment.onResume();
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * The pending flag is copied into the new fragment and then reset, so a fragment recreated
     * later does not repeat the data check.
     */
    static Fragment createDataManagerFragment(HomeScreen screen, BillingPeriod billingPeriod) {
        DataManagerFragment dataFragment = new DataManagerFragment();
        dataFragment.setTimeRange(billingPeriod);
        dataFragment.setArguments(screen.createFragmentArgs(billingPeriod));
        dataFragment.setPendingDataPlanSetting(screen.dataCheckPending);
        screen.dataCheckPending = false;
        return dataFragment;
    }

    // -- Selects the tab requested by the intent
    private void selectTabFromIntent(Intent intent) {
        // The pager is null until onCreate has built it. The default of 0 selects the first tab
        // when the intent has no position.
        if (viewPager != null) {
            viewPager.setCurrentItem(intent.getIntExtra("key_tab_position", 0));
        }
    }

    static Fragment createSavingsFragment(HomeScreen screen, BillingPeriod billingPeriod) {
        SavingsFragment savingsFragment = new SavingsFragment();
        savingsFragment.setPeriod(billingPeriod);
        savingsFragment.setArguments(screen.createFragmentArgs(billingPeriod));
        return savingsFragment;
    }

    static Fragment createQoeStatsFragment(HomeScreen screen, BillingPeriod billingPeriod) {
        QoeStatsFragment qoeFragment = new QoeStatsFragment();
        qoeFragment.setTimeRange(billingPeriod);
        qoeFragment.setArguments(screen.createFragmentArgs(billingPeriod));
        return qoeFragment;
    }
    
    // -- Helper
    public static boolean shouldPromptCertificate() {
        boolean prompt = false;
        if(VpnPreferences.getHoursSinceSwInstall(appContext) <=0){
        	boolean isCertInstalled = VpnUtils.isCertInstalled() && !CaManager.getInstance().isCaCertInvalid();
        	if(!isCertInstalled){
        		prompt = appContext.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE).getBoolean("user_want_cert", true);
        	}
        	else if (InstallCertificate.caStatus != CaState.CA_INSTALLED_AND_VALID){ // update the CaState before returning
    			InstallCertificate.caStatus = CaState.CA_INSTALLED_AND_VALID;	
        	}
        }
    			
        return prompt;
    }

    static Fragment createProtectFragment() {
        return new ProtectFragment();
    }

	/**
	 * Called when a tab enters the selected state.
	 *
	 * @param tab
	 *            The tab that was selected
	 * @param ft
	 *            A {@link FragmentTransaction} for queuing fragment operations
	 *            to execute during a tab switch. This previously added tab's
	 *            fragment, if any, will be automatically detached.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) 
	{
		// Keeps the pager in step with the action bar tab. This works because tab index i was
		// created for pager page i in onCreate.
		viewPager.setCurrentItem(tab.getPosition());
	}


	/**
	 * Called when a tab exits the selected state.
	 *
	 * @param tab
	 *            The tab that was unselected
	 * @param ft
	 *            A {@link FragmentTransaction} for queuing fragment operations
	 *            to execute during a tab switch. The previous tab's fragment
	 *            will be automatically attached.
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}


	/**
	 * Called when a tab that is already selected is chosen again by the user.
	 * Some applications may use this action to return to the top level of a
	 * category.
	 *
	 * @param tab
	 *            The tab that was reselected.
	 * @param ft
	 *            A {@link FragmentTransaction} for queuing fragment operations
	 *            during any position adjustments. The previous tab's fragment
	 *            <em>will not</em> be attached.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}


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
	protected void onCreate(Bundle savedInstanceState)
	{
		LOG.debug("onCreate");
		// Assigned before super.onCreate so that static helpers see this context during base class
		// setup.
		appContext = this;
		super.onCreate(savedInstanceState);
		visibleMenuIds.add(R.id.action_settings); visibleMenuIds.add(R.id.action_feedback);
		visibleMenuIds.add(R.id.profiling); visibleMenuIds.add(R.id.privacy); visibleMenuIds.add(R.id.ssl_option);
		visibleMenuIds.add(R.id.ad_block_option); visibleMenuIds.add(R.id.networkMeasure);
		visibleMenuIds.add(R.id.dataBlocking);
		setContentView(R.layout.activity_main_swipe);
		final ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		pagerAdapter = new HomePagerAdapter(this, getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.pager_home);
		viewPager.setOnPageChangeListener(new HomePageChangeListener(this, actionBar));
		viewPager.setAdapter(pagerAdapter);
		// One tab per adapter page, added in page order, so a tab's position always equals its
		// page index.
		final int pageCount = pagerAdapter.getCount();
		for (int i = 0; i < pageCount; i++) {
			final CharSequence title = pagerAdapter.getPageTitle(i);
			final ActionBar.Tab tab = actionBar.newTab().setText(title);
			tab.setIcon(HomePagerAdapter.getIconResource(i));
			tab.setTabListener(this);
			actionBar.addTab(tab);
		}
		// Tab selection runs after the tabs exist; calling it earlier would select a page with no
		// matching tab.
		selectTabFromIntent(getIntent()); //populate selected tab from intent
		handleVpnPrepareIntent(getIntent());
		
		SharedPreferences prefs = getSharedPreferences("vpn_prefs",Context.MODE_PRIVATE);
	    long sw_install_time = prefs.getLong("sw_install_time",0);
	    // A stored value of 0 means the time was never recorded. Only the first creation writes
	    // the current time; later launches keep the original install time.
	    if(sw_install_time == 0){
	    	prefs.edit().putLong("sw_install_time", Calendar.getInstance().getTimeInMillis()).commit();
	    }
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		LOG.debug("onDestroy");
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		handleVpnPrepareIntent(intent);
		selectTabFromIntent(intent);
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		LOG.debug("onPause");
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		AppEventsLogger.activateApp(appContext, "YOUR_FACEBOOK_APP_ID");
		LOG.debug("onResume");
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		LOG.debug("onStart");
		AppEvents.logContentView("Foreground", "Entering_HomeScreen");
		
		// Starting a resolution activity or dialog stops and restarts this activity. Without this
		// guard, each return would launch the same resolution again.
		if(resolvingError)
		{
		    LOG.debug("Already attempting to resolve an error.");
		    return;
		}
		LocationConnectionResult cr = null;
		// A failure to query the result is logged and treated the same as having no result.
		try {
			cr = ServiceApiManager.getInstance().getConnectionResult();
		} catch (Exception e) {
			LOG.warn(e.getMessage());
		}
		if(cr == null){
			LOG.debug("No ConnectionResult was found");
			return; // no error, all is well
		}
		LOG.debug("LocationConnectionResult errorCode:" + cr.getResultCode() + ", resolution:" + cr.getPendingIntent());
		if (cr.hasPendingIntent()) {
			try {
				// Set before launching so that a restart caused by the launched activity hits the
				// guard above. Request code 1001 must match the check in onActivityResult.
				resolvingError = true;
				startIntentSenderForResult(cr.getPendingIntent().getIntentSender(), 1001, new Intent(), 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				// There was an error with the resolution intent. Try again.
				try {
					// If the resolution intent cannot be sent, the service is reloaded instead.
					// resolvingError was set before the attempt.
					ServiceApiManager.getInstance().connectGooglePlay();
				} catch (Exception e1) {
					LOG.warn(e1.getMessage());
				}
			}
		} else { // It is non-pending intent
			// Show an error dialog for the result code
			int errorCode = cr.getResultCode();
			ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
			Bundle args = new Bundle();
			args.putInt("dialog_error", errorCode);
			dialogFragment.setArguments(args);
			dialogFragment.show(getSupportFragmentManager(), "errordialog");
		    // Cleared again by onDialogDismissed.
		    resolvingError = true;
		}
	}


	/**
	 * {@inheritDoc}
	 * 
	 *
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		AppEvents.logContentView("Background", "Leaving_HomeScreen");
	}

	/** Clears the error resolution flag once the error dialog is dismissed **/
	public final void onDialogDismissed()
	{
	    resolvingError = false;
	    LOG.debug("onDialogDismissed");
	}
	
	@Override
	/** Handles the result of an error resolution that required user interaction **/
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LOG.debug("requestCode is "+requestCode+", result is "+resultCode+" data is "+data);
	        if (requestCode == 1001) {
	            // The resolution has returned, so the next onStart checks again. The connection is
	            // retried only when VpnPreferences says a retry is due.
	            resolvingError = false;
	            if(VpnPreferences.isLocationConnectRetryDue(this)){
	                if (resultCode == RESULT_OK) {
	                    // The error has been resolved, and we can try to connect again.
	                	try {
	                		ServiceApiManager.getInstance().connectGooglePlay();
						} catch (Exception e) {
							LOG.warn(e.getMessage());
						}
	                }
	            }
	        } else {
	        	super.onActivityResult(requestCode, resultCode, data);
	        }
    }
}
