/*
 * Routes the user from app launch to the right screen. onCreate starts a LaunchWaitTask on a
 * ThreadExecutor. moveToNextActivity, given the launcher instance, opens the first-install screen
 * or the home screen while setup is incomplete, and asks for VPN consent once setup is complete.
 * onActivityResult handles both the system consent result (code 0) and the already-granted
 * shortcut (code 2). In each case it starts the engine service when allowed and then replaces the
 * task with HomeScreen.
 */
package com.pelvitec.vpnui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.vpnui.util.VpnPreferences;
import com.pelvitec.vpnui.util.VpnUtils;

public class OCLauncherActivity extends Activity {

    static final TaggedLogger LOG = TaggedLogger.getInstance(OCLauncherActivity.class);

    // Opens the next screen, or asks for the VPN permission once setup is complete
    static void moveToNextActivity(OCLauncherActivity activity) {
        // Static, so the choice is made on the instance passed in; the Intents are built from its
        // application context.
        LOG.debug("moveToNextActivity()");
        Context context = activity.getApplicationContext();
        Intent i = new Intent();
        // Both flags are set before the target class is chosen, so each setup-incomplete branch
        // gets them. The setup-complete path does not use this Intent.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (!VpnPreferences.isOcSetupComplete(context)) {
            LOG.debug("isSetupComplete() false");
            // Reads vpn_terms_agreed straight from the vpn_prefs shared preferences, defaulting to
            // false, so a user who has never agreed always gets FirstInstallScreenActivity.
            if (!context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE).getBoolean("vpn_terms_agreed", false)) {
                i.setClass(context, FirstInstallScreenActivity.class);
            } else if (VpnUtils.shouldShowFirstInstallScreen(activity.getApplicationContext())) {
                // With the terms agreed, VpnUtils.shouldShowFirstInstallScreen still decides
                // between the first-install screen and HomeScreen.
                i.setClass(context, FirstInstallScreenActivity.class);
            } else {
                i.setClass(context, HomeScreen.class);
            }
            activity.startActivity(i);
            activity.finish();
        } else {
            LOG.debug("Check vpn prepare");
            Intent prepareIntent = VpnService.prepare(activity.getApplicationContext());
            // Null means consent already exists. The result handler is then invoked directly with
            // code 2, instead of waiting for the system dialog to report back with code 0.
            if (prepareIntent != null) {
                AppEvents.logContentView("VPN", "VPN_PermissionRequested");
                activity.startActivityForResult(prepareIntent, 0);
            } else {
                activity.onActivityResult(2, RESULT_OK, null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0: {
                LOG.debug("onActivityResult in VPNBaseActivity: result ok:" + (resultCode == RESULT_OK) + " requestcode = "
                          + requestCode);
                // Both a granted and a cancelled consent end on HomeScreen. Only a granted result
                // starts the engine service and clears the disable reason.
                if (resultCode == RESULT_OK) {
                    AppEvents.logContentView("VPN", "VPN_PermissionGranted");
                    
                    // Start Service
                    Intent i = new Intent("com.pelvitec.asimov.ocengine.FAKESERVICE").setPackage(getPackageName());
                    startService(i);
                    

                    // Clear disable flags
                    AppContext.clearDisableReason();
                }
                else if (resultCode == RESULT_CANCELED) {
                    LOG.info("VPN permission rejected");
                    AppEvents.logContentView("VPN", "VPN_PermissionRejected");
                    
                }
                
                Intent i = new Intent();
                i.setClass(getApplicationContext(), HomeScreen.class);
                // These flags replace the launcher's task, so back from HomeScreen does not land
                // on this activity again.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
                
                break;
            }

            // Code 2 is the internal shortcut from moveToNextActivity when prepare returned null.
            // It repeats the granted branch without logging the permission-granted event.
            case 2: {
                LOG.debug("onActivityResult in VPNBaseActivity: result ok:" + (resultCode == RESULT_OK) + " requestcode = "
                          + requestCode);
                if (resultCode == RESULT_OK) {
                    
                    Intent i = new Intent("com.pelvitec.asimov.ocengine.FAKESERVICE").setPackage(getPackageName());
                    startService(i);
                    // Clear disable flags
                    AppContext.clearDisableReason();
                }
                
                Intent i = new Intent();
                i.setClass(getApplicationContext(), HomeScreen.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
               
                break;
            }

        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.debug("OnCreate");
        
        // The launch work runs through LaunchWaitTask on a ThreadExecutor built for this activity,
        // with null passed as the task's parameters.
        new LaunchWaitTask(this).executeOnExecutor(new ThreadExecutor(this), null);
        
    }



    @Override
    protected void onDestroy() {
        LOG.debug("onDestroy");

        super.onDestroy();

    }
    
    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
    }
}
