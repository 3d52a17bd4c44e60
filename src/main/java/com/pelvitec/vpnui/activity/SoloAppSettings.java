/*
 * Shows usage charts for one app in two action-bar tabs, hourly for the last day and daily for the
 * last week, each an AppUsageChartFragment. onCreate reads the package name and starting period
 * from the Intent and looks up whether SSL interception is enabled for that package. It then
 * passes all three values to both fragments as arguments. The options menu offers a report-problem
 * action that composes a support email naming the app.
 */
package com.pelvitec.vpnui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.facebook.AppEventsLogger;
import com.pelvitec.app.PackageInfoCache;
import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.common.AppOptInfo;
import com.pelvitec.asimov.ocengine.common.DomainSSLInfo;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.util.ListItem;
import com.pelvitec.vpnui.views.AppUsageChartFragment;
import com.pelvitec.vpnui.views.BillingPeriod;
import com.pelvitec.vpnui.views.FragmentTabListener;

public class SoloAppSettings extends Activity {
    
    ActionBar.Tab hourlyTab, dailyTab;
    
    Fragment hourlyFragment = new AppUsageChartFragment();
    Fragment dailyFragment = new AppUsageChartFragment();

    private ActionBar actionBar;
    /**
     * Set in onCreate from key_pkg_name and reused by the report-problem action to name the app in
     * the email.
     */
    private String pkgName = null;
    
    /**
     * Scans the AppOptInfo entries from ServiceApiManager, queried with a null DomainSSLInfo, and
     * returns the flag of the first entry whose packageName equals pkgName. Any exception, or no
     * match at all, yields false, so a failed lookup reads as interception disabled.
     */
    private static boolean isSslInterceptEnabled(String pkgName) {
        try {
            final Iterable<AppOptInfo> optInfos = ServiceApiManager.getInstance()
                    .getOptInfos((DomainSSLInfo) null);
            for (AppOptInfo optInfo : optInfos) {
                if (optInfo.packageName.equals(pkgName)) {
                    return optInfo.isSslInterceptEnabled();
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solo_app_stats);

        // Get the name of current application
        pkgName = getIntent().getStringExtra("key_pkg_name");
        
        // Get period
        BillingPeriod statsType = (BillingPeriod) getIntent().getSerializableExtra("key_stats_type");
        
        // Looked up once here and copied into both fragments' arguments, so the two tabs get the
        // same value.
        final boolean sslInterceptionEnabled = isSslInterceptEnabled(pkgName);

        actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        Bundle hourlyArgs = new Bundle();
        // Both argument bundles use the same keys. Only key_time_range differs: LASTDAY for the
        // hourly tab and LASTWEEK for the daily tab.
        hourlyArgs.putSerializable("key_time_range", BillingPeriod.LASTDAY);
        hourlyArgs.putString("key_pkg_name", pkgName);
        hourlyArgs.putBoolean("key_ssl_intercept", sslInterceptionEnabled);
        this.hourlyFragment.setArguments(hourlyArgs);

        Bundle dailyArgs = new Bundle();
        dailyArgs.putSerializable("key_time_range", BillingPeriod.LASTWEEK);
        dailyArgs.putString("key_pkg_name", pkgName);
        dailyArgs.putBoolean("key_ssl_intercept", sslInterceptionEnabled);
        this.dailyFragment.setArguments(dailyArgs);
        
        // Create a tab listener that is called when the user changes tabs.
        hourlyTab = actionBar.newTab().setText(R.string.title_hourly);
        dailyTab = actionBar.newTab().setText(R.string.title_daily);
        
        ActionBar.TabListener tabListener1 = new FragmentTabListener(hourlyFragment);
        ActionBar.TabListener tabListener2 = new FragmentTabListener(dailyFragment);
        
        // Add the listener to the action bar.
        hourlyTab.setTabListener(tabListener1);
        dailyTab.setTabListener(tabListener2);
        
        // The requested period decides tab order, and the first tab added becomes the selected
        // one. For example, LASTWEEK puts the daily tab first and opens on it.
        if (statsType.equals(BillingPeriod.LASTDAY)) {
            actionBar.addTab(hourlyTab);
            actionBar.addTab(dailyTab);
        }
        else {
            actionBar.addTab(dailyTab);
            actionBar.addTab(hourlyTab);
        }
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.chart_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    // Handle on button presses
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()){
            case R.id.report_problem:
                // cachedItem is null when the package has no cache entry. With a cached title
                // "Demo" and package "a.b" the subject is "Problems with Demo (a.b)"; without an
                // entry it is "Problems with  (a.b)".
                ListItem cachedItem = PackageInfoCache.getInstance()
                        .getCachedInfo(pkgName);
                // Report problem with the current app
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                // The recipient comes from the support-email string resource when
                // AppContext.appContext is set, and from the built-in default otherwise.
                String[] recipients = new String[] { 
                        (AppContext.appContext != null ? AppContext.appContext
                                .getResources().getString(
                                        R.string.client_openchannel_support_email)
                                : "support@vendor.example") // fallback to default value
                        };

                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
                
                final String title = "Problems with "
                        + ((cachedItem == null) ? ""
                                : cachedItem.getTitle())
                        + " (" + pkgName + ")";
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        title);

                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        "Dear Support Team,\n\nI'm having trouble with this app in Open Channel.");

                // The message/rfc822 type makes the chooser offer apps that handle email messages.
                emailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(emailIntent,
                        "Choose your Email Client"));

                handled = true;
                break;
            default:
                // Do nothing
                
        }
        
        // Short-circuit evaluation means the superclass is consulted only for items this switch
        // did not handle.
        return handled || super.onOptionsItemSelected(item);
    }
      
    
    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
    }
 
}
