/*
 * Records action-related state from callbacks forwarded by OCNotificationManager, and in handle()
 * turns the highest-priority flag that is set into one notification whose touch asks the user to
 * act. The callbacks only store state. The manager calls handle() afterwards, except in
 * setBackgroundDataRestricted, which calls the manager's handle() itself. The if-else chain in
 * handle() fixes the priority: user disable, VPN-reason disable, missing certificate, restricted
 * background data, mobile data turned on while blocked, then Google Play failure. Returning false
 * lets the manager try the warning handler and then the info handler.
 */
package com.pelvitec.asimov.ocengine.notification;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;

import com.pelvitec.asimov.ocengine.datacontrol.DataControlMonitor;
import com.pelvitec.asimov.ocengine.util.NotificationHelper;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.activity.HomeScreen;

/**
 * * Handle action notification *
 */
final class ActionNotificationHandler {
    /**
     * Owning manager. It supplies the context, the overBlockLimit snapshot taken at the last
     * disconnect, and the handle() entry point.
     */
    final OCNotificationManager manager;
    /**
     * These flags stay set across handle() calls until their reset method or opposite callback
     * runs. handle() itself clears only the Google Play pair.
     */
    private boolean userDisabledOc;
    private boolean vpnReasonOcOff;
    private boolean certificateMissing;
    private boolean mobileDataManualOn;
    private boolean googlePlayFailed;
    private boolean backgroundDataRestricted;
    /**
     * Title passed with the Google Play failure. When it is null or empty, handle() uses the
     * string resource title instead.
     */
    private String googlePlayFailTitle;

    /**
     * Constructor.
     */
    ActionNotificationHandler(OCNotificationManager manager) {
        this.manager = manager;
        userDisabledOc = false;
        vpnReasonOcOff = false;
        certificateMissing = false;
        mobileDataManualOn = false;
        googlePlayFailed = false;
        backgroundDataRestricted = false;
        googlePlayFailTitle = null;
    }

    /**
     * Callback function when CA missing.
     */
    public final void onCertificateMissing() {
        // handle() ranks this below both VPN-disabled flags, so the certificate prompt shows only
        // after resetVpnDisabledFlags clears them.
        certificateMissing = true;
    }

    /**
     * Callback function when CA installed.
     */
    public final void onCaInstalled() {
        certificateMissing = false;
    }

    /**
     * Callback when vpn disabled
     */
    public final void onVpnDisabled(int reason) {

        // Only reasons 1 and 4 set a flag here. Other codes such as 2 and 6 are handled by
        // InfoNotificationHandler and change nothing in this class. Flags are not cleared by a
        // later reason, so reason 1 followed by reason 4 leaves both set, and the user-disabled
        // notification wins.
        switch (reason) {
            case 1:
                OCNotificationManager.LOG.debug("ActionNotificationHandler::onVPNDisabled:VPN disabled by user");
                userDisabledOc = true;
                break;
            case 4:
                OCNotificationManager.LOG.debug("ActionNotificationHandler::onVPNDisabled:VPN disabled by VPN reason");
                vpnReasonOcOff = true;
                break;
            default:
                break;
        }
    }

    /**
     * * Callback function when google play connection failed *
     */
    public final void onGooglePlayFailed(String title) {
        googlePlayFailed = true;
        // handle() clears both fields after showing the notification, so each failure report
        // produces one notification.
        googlePlayFailTitle = title;
    }

    /**
     * Set background data restricted flag.
     */
    public final void setBackgroundDataRestricted(boolean flag) {
        OCNotificationManager.LOG.debug("setBackgrondDataRestricted,new restricted:" + flag + ",old restricted:" + backgroundDataRestricted);

        if (flag != backgroundDataRestricted) {
            backgroundDataRestricted = flag;
        }
        // Re-evaluates right away, even when the flag did not change, so the manager's
        // setBackgroundDataRestricted does not call handle() itself.
        manager.handle();
    }

    /**
     * Callback function when mobile connected
     */
    public final void onMobileConnected() {
        // Both the live block state and the block state recorded at the last disconnect must be
        // true. For example, data was blocked when the link dropped (overBlockLimit true), and the
        // link came back while isDataBlocked() still returns true: the user turned mobile data on
        // manually.
        boolean isOverBlockLimit = DataControlMonitor.getInstance().isDataBlocked();

        OCNotificationManager.LOG.debug("onMobileConnected,isOverBlockLimit:" + isOverBlockLimit
                + ",mIsPreDisconnedInBlockLimit:" + manager.overBlockLimit);
        if (isOverBlockLimit && manager.overBlockLimit) {
            OCNotificationManager.LOG.debug("Mobile connection is turned on after blocking");
            mobileDataManualOn = true;
        } else {
            OCNotificationManager.LOG.debug("Mobile connection has not been blocked");
        }
    }

    /**
     * Reset mobile manual on flag.
     */
    public final void resetMobileManualOn() {
        // The manager calls this on every disconnect and every VPN disable, so the flag lasts at
        // most one connected period.
        mobileDataManualOn = false;
    }

    /**
     * * Reset vpn disabled flags. *
     */
    public final void resetVpnDisabledFlags() {
        userDisabledOc = false;
        vpnReasonOcOff = false;
    }

    /**
     * * Handle action notification *
     */
    public final boolean handle() {
        // Starts true. Only the branches that show nothing set it to false, which tells the
        // manager to try the next handler.
        boolean hasNotification = true;
        // Broadcast action used as the touch target by several notifications in this package.
        String notify_open_ui = "com.pelvitec.asimov.ocengine.notify_open_ui";
        OCNotificationManager.LOG.debug("ActionNotificationHandler::handle():user_disable_OC_off:"
                + userDisabledOc + ",VPN_reason_oc_off:" + vpnReasonOcOff + ",certificate_missing:"
                + certificateMissing + ",mobile_data_manual_on:" + mobileDataManualOn 
                + ",google_play_failed:" + googlePlayFailed + ",backgrondDataRestricted:" + backgroundDataRestricted);

        if (userDisabledOc) {
        
        	// The helper is given only the action string and builds the touch action itself.
        	NotificationHelper.showOff(manager.context, notify_open_ui);
      
        } else if (vpnReasonOcOff) {
        
        	NotificationHelper.showDisconnected(manager.context, notify_open_ui);
            
        } else if (certificateMissing) {

            // FLAG_CANCEL_CURRENT replaces any earlier broadcast PendingIntent with request code 0
            // and this action, so the touch delivers this new intent.
            PendingIntent pending = PendingIntent.getBroadcast(manager.context, 0,
                    new Intent(notify_open_ui), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Clearing first leaves only the notification shown next.
            NotificationHelper.clear(manager.context);
            NotificationHelper.showNormal(manager.context, pending, "Open Channel", "Certificate missing", "Touch to install the certificate");

        }
      
        else if (backgroundDataRestricted) {
        	
        	// create the intent
        	final Intent intent = new Intent();

            // set the data usage component
            intent.setComponent(new ComponentName(
                    "com.android.settings",
                    "com.android.settings.Settings$DataUsageSummaryActivity"));

            // create pending intent
            PendingIntent pending = PendingIntent
                    .getActivity(manager.context, 0, intent,
                            PendingIntent.FLAG_IMMUTABLE);
            
            NotificationHelper.clear(manager.context);
            
            // Opens the system data-usage settings screen, where background data can be
            // re-enabled.
            NotificationHelper.showNormal(manager.context, pending, "Open Channel OFF", "Background data restricted", "Touch to go to settings to enable background data" );
        	
        } else if (mobileDataManualOn && (!googlePlayFailed || (DataControlMonitor.getInstance().isDataBlocked()
                && DataControlMonitor.getInstance().getRemainingMinutes() <= 0))) {
        	
            // This branch is entered when the manual-on flag is set and either no Google Play
            // failure is pending, or data is blocked with no pause time left. If a Google Play
            // failure is pending, the outer test has already required the block condition, so this
            // inner test passes.
            boolean isOverBlockLimit = DataControlMonitor.getInstance().isDataBlocked();
            if (isOverBlockLimit && DataControlMonitor.getInstance().getRemainingMinutes() <=0) {
                OCNotificationManager.LOG.debug("show Mobile data enabled by user notification");

            	 if(TaggedLogger.isDebugEnabled())
                 {
                 	OCNotificationManager.LOG.debug("NotificationUtils createDCWarningNotification");
                 }
                NotificationHelper.clear(manager.context);
                final Intent intent = new Intent(manager.context, HomeScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Tab index 2 opens HomeScreen on the same tab that the data warning notification
                // uses.
                intent.putExtra("key_tab_position", 2);

                // create pending intent
                PendingIntent pending = PendingIntent.getActivity(manager.context, 0,
                                intent,
                                PendingIntent.FLAG_IMMUTABLE);
                NotificationHelper.showNormal(manager.context, pending, "Data limits inactive","Mobile data enabled by user", "Touch to restore limits" );
                
            } else {
                // Reached only when no Google Play failure is pending. Returning false lets the
                // manager go on to the warning handler.
                hasNotification = false;
                OCNotificationManager.LOG.debug("previous mobile off is not caused by over data limit");
            }

        } else if (googlePlayFailed) {
            String title;
            String desc;
            // A caller-supplied title wins. Otherwise the title comes from resources, while the
            // body text always does.
            if (googlePlayFailTitle != null && googlePlayFailTitle.length() > 0) {
                title = googlePlayFailTitle;
            } else {
                title = manager.context.getString(R.string.info_google_play_fail_title);
            }
            desc = manager.context.getString(R.string.info_google_play_fail_content);

            if(TaggedLogger.isDebugEnabled())
            {
            	OCNotificationManager.LOG.debug("NotificationUtils showNotification2Homescreen");
            }
            PendingIntent pending = PendingIntent.getBroadcast(manager.context, // ctx
                    0,
                    new Intent(notify_open_ui), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationHelper.clear(manager.context);
            NotificationHelper.showNormal(manager.context, pending, title, desc, "");
            // Clearing here means a later handle() with no other action flag set falls through to
            // the other handlers, which may replace or clear this notification.
            googlePlayFailed = false;
            googlePlayFailTitle = null;

        } else {
            // No action flag applies, so the manager moves on to the warning handler.
            hasNotification = false;
        }

        return hasNotification;
    }
}
