/*
 * Shows the site-management screen for one app. start() packs an AppOptInfo into the launching
 * Intent under the "appOptInfo" key, and onCreate reads it back, titles the screen with the app's
 * name and hosts a ManageSitesFragment in the layout's fragment container. getAppOptInfo exposes
 * that object, which is null when no extra was sent. Whether the object is present also decides
 * what the action-bar home button does.
 */
package com.pelvitec.vpnui.activity;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.facebook.AppEventsLogger;
import com.pelvitec.asimov.ocengine.common.AppOptInfo;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.adapters.SslPinningAppAdapter;
import com.pelvitec.vpnui.views.ManageSitesFragment;

public class ManageSitesScreen extends VPNBaseActivity {
    private static final TaggedLogger LOG = TaggedLogger.getInstance(ManageSitesScreen.class);
    private AppOptInfo appOptInfo;

    /**
     * Launches this screen from any Context. The key used here must match the one read in
     * onCreate, or appOptInfo stays null.
     */
    public static void start(Context context, AppOptInfo appOptInfo) {
        Intent i = new Intent(context, ManageSitesScreen.class);
        i.putExtra("appOptInfo", appOptInfo);
        context.startActivity(i);
    }

    /**
     * Returns the object parsed in onCreate, so it is null before onCreate runs or when the Intent
     * carried no extra.
     */
    public final AppOptInfo getAppOptInfo() {
        return appOptInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra leaves appOptInfo null. The title is then left unchanged, and the home
        // button takes the up-navigation path instead of simply finishing.
        appOptInfo = (AppOptInfo) getIntent().getParcelableExtra("appOptInfo");
        if (appOptInfo != null) {
            setTitle(SslPinningAppAdapter.getAppName(appOptInfo));
        }
        setContentView(R.layout.activity_manage_apps);
        ManageSitesFragment f = new ManageSitesFragment();

        // The fragment is added at run time into R.id.fragment_container, which comes from
        // activity_manage_apps, so setContentView has to run before this transaction.
        FragmentManager mFragmentManager = getFragmentManager();
        FragmentTransaction tx = mFragmentManager.beginTransaction();
        tx.add(R.id.fragment_container, f);
        tx.commit();

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Navigate up when opened without app info, otherwise just close this screen
                if (appOptInfo == null) {
                    NavUtils.navigateUpFromSameTask(this);
                } else {
                    this.finish();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the activation to the app-events logger on every resume, not only on first
        // creation.
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
    }



}
