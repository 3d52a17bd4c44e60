/*
 * Process-wide entry point that receives VPN, connectivity, certificate, data-limit and settings
 * events. It passes each event to its action, warning or info handler to update state, then
 * re-evaluates which single notification to show. handle() applies the order: setup prompt, then
 * the action, warning and info handlers, each tried only when the previous one shows nothing; it
 * clears the notification when none applies. The enable flag persists in shared preferences and
 * gates both handle() and NotificationHandler's delayed messages. The handlers read the
 * package-private fields context, notificationHandler and overBlockLimit directly.
 */
package com.pelvitec.asimov.ocengine.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.asimov.ocengine.datacontrol.DataCategory;
import com.pelvitec.asimov.ocengine.datacontrol.DataCondition;
import com.pelvitec.asimov.ocengine.datacontrol.DataControl;
import com.pelvitec.asimov.ocengine.datacontrol.DataControlMonitor;
import com.pelvitec.asimov.ocengine.util.NotificationHelper;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.vpnui.activity.OCLauncherActivity;
import com.pelvitec.vpnui.util.VpnPreferences;
import com.pelvitec.vpnui.util.VpnUtils;

/*****
 * * Manage notification for Open Channel related info *
 */
public class OCNotificationManager {
    static final TaggedLogger LOG = TaggedLogger.getInstance(OCNotificationManager.class);
    /**
     * Runs on the looper of a thread started for it, so its delayed messages call handle() from
     * that thread. handle() is synchronized.
     */
    NotificationHandler notificationHandler;
    Context context;
    private ActionNotificationHandler actionHandler;
    private InfoNotificationHandler  infoHandler;
    private WarningNotificationHandler   warningHandler;
    private boolean showNotificationEnable;
    /**
     * Connection state from the previous callback, used to detect the change from disconnected to
     * connected.
     */
    private boolean connected;
    /**
     * Block state captured at the last disconnect. ActionNotificationHandler compares it with the
     * live state on mobile reconnect.
     */
    boolean overBlockLimit;

    /**
     * Constructor. Singleton
     */
    private OCNotificationManager() {
        notificationHandler = new NotificationHandler(this,
        VpnUtils.startHandlerThread("NotificationHandler").getLooper());
        context = AppContext.appContext;
        actionHandler = new ActionNotificationHandler(this);
        infoHandler = new InfoNotificationHandler(this);
        warningHandler = new WarningNotificationHandler(this);
        connected = false;
        overBlockLimit = false;
        
        // Preferences file named after the package. Missing key defaults to showing notifications.
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(),Context.MODE_PRIVATE);
        showNotificationEnable = sp.getBoolean("key_show_notification_enable", true); 
        LOG.debug("Get showNotificationEanble:"+showNotificationEnable);
    }

    /**
     * Used only by OCNotificationManagerHolder. The byte argument just gives it a signature
     * distinct from the private no-argument constructor.
     */
    OCNotificationManager(byte unused) {
        this();
    }

    /**
     * Get singleton instance of OCNotificationManager.
     *
     * @return the shared instance
     */
    public static OCNotificationManager getInstance() {
        // The holder class builds the instance on first access, and JVM class initialization runs
        // that once even with concurrent callers.
        return OCNotificationManagerHolder.instance;
    }

    /**
     * Check whether the given condition blocks all mobile data.
     */
    static boolean isAllAcctDataCtlBlocked(DataCondition condition) {
        // True when the block mask for the all-data category matches the given condition.
        return DataCondition.matchesMask(DataControl.getCategoryBlock(DataCategory.DATA_CATEGORY_ALL),
                condition);
    }

    /*****
     * * Callback function when VPN disabled *
     */
    public final void onVpnDisabled(int reason) {
        LOG.debug("OCNotificationManager::onVPNDisabled,reason:"+reason);
        // The manual-on flag is cleared before the reason is recorded, so a VPN disable never
        // shows the mobile-data-enabled notice.
        actionHandler.resetMobileManualOn();
        actionHandler.onVpnDisabled(reason);
        infoHandler.onVpnDisabled(reason);
        handle();
    }

    /*****
     * * Callback function when connection state changed *
     */
    public final void onConnectionStateChanged(int network_type, boolean cur_connected) {
        boolean isMobile=false;
        // Network type 0 is treated as mobile.
        if(network_type==0)
        {
            isMobile=true;
        }
        boolean isOverBlockLimit = DataControlMonitor.getInstance().isDataBlocked();
        LOG.debug("Connection state changed, cur connected:" + cur_connected + ",pre connected:" + connected+ ",mobile type:"+isMobile+ ",isOverBlockLimit:"+isOverBlockLimit);
        // Only a change from disconnected to connected on mobile counts. Repeated connected
        // reports do nothing.
        if (isMobile && cur_connected && !connected) {
            actionHandler.onMobileConnected();
            handle();
        } else if (!cur_connected) {
            actionHandler.resetMobileManualOn();
            overBlockLimit = isOverBlockLimit;
            handle();
        }
        // Updated last, so the checks above compare against the previous state.
        connected = cur_connected;
    }

    /*****
     * * Callback function when Google play connection fail *
     */
    public final void onLocationConnectionFail(String title) {
        LOG.debug("OCNotificationManager::onLocationConnectionFail, error:" + title);
        actionHandler.onGooglePlayFailed(title);
        handle();
    }

    /*****
     * *Set the show notification enable flag *
     */
    public final void setShowNotificationEnable(boolean isEnable) {

        LOG.debug("Set showNotificationEanble:"+isEnable);
        if (showNotificationEnable != isEnable) {
            showNotificationEnable = isEnable;
            SharedPreferences sp = context.getSharedPreferences( context.getPackageName(),Context.MODE_PRIVATE);
            // commit() writes synchronously, so the setting is on disk before the notification is
            // synced or cleared.
            sp.edit().putBoolean("key_show_notification_enable", showNotificationEnable).commit();
            if (showNotificationEnable) {
                handle(); // sync notification
            } else {
                // Stops the engine's foreground state and clears the shown notification when
                // notifications are turned off.
                OCEngine.stopForeground();
        		NotificationHelper.clear(context);
            }
        }
    }

    /*****
     * *Update the roaming info *
     */
    public final void updateRoamingStatus(boolean is_roaming, int todayUsedMB) {
        warningHandler.updateRoamingStatus(is_roaming, todayUsedMB);
        handle();
    }

    /*****
     * *Update the byte limit status *
     */

    public final boolean updateByteLimit(boolean reach_high_plan, boolean reach_low_plan, boolean reach_daily_limit,
            long usedbytes, long todayUsedBytes) {
        // Re-evaluates only when a reached flag flips. New byte counts alone are stored without
        // redrawing, so a shown percentage updates only on the next handle().
        boolean changed = warningHandler.updateByteLimit(reach_high_plan, reach_low_plan, reach_daily_limit,
                usedbytes, todayUsedBytes);
        LOG.debug("updateByteLimit, changed:" + changed);
        if (changed) {
            handle();
        }
        return changed;
    }

    /*****
     * * Set if the background data is restricted *
     */
    public final void setBackgroundDataRestricted(boolean restricted) {
        // ActionNotificationHandler triggers handle() itself for this event.
        actionHandler.setBackgroundDataRestricted(restricted);
    }

    /*****
     * * Callback function when CA missing *
     */
    public final void onCertificateMissing() {
        LOG.debug("OCNotificationManager::onCAMissing");
        actionHandler.onCertificateMissing();
        handle();
    }

    /*****
     * * Callback function when CA installed *
     */
    public final void onCaInstalled() {
        LOG.debug("OCNotificationManager::onCaInstalled");
        actionHandler.onCaInstalled();
        handle();
    }

    /*****
     * * Callback function when the monthly plan limit changed *
     */
    public final void onMonthlyLimitChanged() {
        LOG.debug("OCNotificationManager::onMonthlyLimitChanged");
        handle();
    }

    /*****
     * Get show notification enable flag
     *
     * @return whether notifications are shown
     */
    public final boolean isShowNotificationEnable() {
        return showNotificationEnable;
    }

    /** Show the notification of the highest priority handler, or clear it if none applies. */
    public final synchronized boolean handle() {
        // True means some notification is shown, queued or kept. False means nothing was shown, or
        // notifications are disabled.
        boolean handled = true;
        boolean notificationEnable = isShowNotificationEnable();
        LOG.debug("OCNotificationManager::handle(), show notification enable:" + notificationEnable);
        if (!notificationEnable) {

            LOG.info("not handle notification since show notification eanble is false");
            handled = false;
        } else{
        		// Until setup is complete, only the setup prompt is shown, with request code 1.
        		// This branch leaves handled true, so nothing is cleared.
        		if (!VpnPreferences.isOcSetupComplete(context)) {

        			LOG.debug("OC is not setup");
        			Intent	 intent = new Intent(context,OCLauncherActivity.class);
        			
        			// create pending intent
        			PendingIntent pending = PendingIntent
        			        .getActivity(context, 1,
        			                intent,
        			                PendingIntent.FLAG_CANCEL_CURRENT
        			                        | PendingIntent.FLAG_IMMUTABLE);
        			
        			NotificationHelper.showNormal(context, pending, "Open Channel OFF", "Touch to set up Open Channel", "" );
        		}
        	else
        	{
        			handled = actionHandler.handle();
        	
    		if (!handled) {
                handled = warningHandler.handle();
               
                if (!handled) {
                    handled = infoHandler.handle();
                } else {
                    // A warning is shown, so any queued no-data notice is dropped before it can
                    // overwrite the warning five seconds later.
                    notificationHandler.cancelNoDataNotify();
                }
                
            } else {
                // The action notification takes precedence, so the queued no-data notice is
                // dropped for the same reason.
                notificationHandler.cancelNoDataNotify();
            }
    		if(!handled)
    		{
    			// No handler applied, so any stale notification is removed.
    			NotificationHelper.clear(context);
    		}
        	}
        }
        return handled;
    }

    /*****
     * *Callback function when VPN enabled *
     */
    public final void onVpnEnabled() {
        LOG.debug("OCNotificationManager::OnVPNEanbled");
        // The VPN-disabled flags are cleared first, so the action handler no longer shows the off
        // or disconnected notice.
        actionHandler.resetVpnDisabledFlags();
        infoHandler.onVpnEnabled();
        handle();
    }
}
