/*
 * Tracks connectivity-related VPN state and shows the lowest-priority notification: unsupported
 * network, no data connection, or the on state. The manager calls handle() only when the action
 * and warning handlers show nothing. An unsupported network is shown at once, but the no-data
 * notice is deferred five seconds through NotificationHandler's queue so it can be cancelled.
 * onVpnEnabled clears both failure flags, so the next handle() shows the on-state notification.
 */
package com.pelvitec.asimov.ocengine.notification;

import android.app.PendingIntent;
import android.content.Intent;

import com.pelvitec.asimov.ocengine.util.NotificationHelper;
import com.pelvitec.crypto.TaggedLogger;

final class InfoNotificationHandler {
    final OCNotificationManager manager;
    /**
     * The two failure flags are cleared only by onVpnEnabled. If both are set, the
     * unsupported-network notice wins.
     */
    private boolean noDataConnection;
    private boolean networkNotSupported;
    private boolean vpnEnabled;

    /**
     * Constructor.
     */
    InfoNotificationHandler(OCNotificationManager manager) {
        this.manager = manager;
        noDataConnection = false;
        networkNotSupported = false;
        vpnEnabled = false;
    }

    /**
     * * Callback function when VPN disabled *
     *
     * @param typeNo reason the VPN was disabled
     */
    public final void onVpnDisabled(int typeNo) {
        // Every disable clears the on state, including reasons this class ignores. For those
        // reasons, handle() then shows nothing unless an earlier failure flag is still set.
        vpnEnabled = false;
        switch (typeNo) {
            case 2:
                OCNotificationManager.LOG.debug("InfoNotificationHandler::onVPNDisabled:VPN disabled since no data connection");
                noDataConnection = true;
                break;
            case 6:
                OCNotificationManager.LOG.debug("InfoNotificationHandler::onVPNDisabled:VPN disabled since network is not support");
                networkNotSupported = true;
                break;
            default:
                break;
        }
    }

    /**
     * * Handle information notification. *
     */
    public final boolean handle() {
        boolean hasNotification = true;
        OCNotificationManager.LOG.debug("InfoNotificationHandler::handle():no_data_cnt_OC_off:" + noDataConnection + ", network not support:"
                + networkNotSupported + "VPN enable:" + vpnEnabled);

		String notify_open_ui = "com.pelvitec.asimov.ocengine.notify_open_ui";

        if (networkNotSupported) {
          
            // Drops any queued no-data message so it cannot replace the unsupported-network notice
            // five seconds later.
            manager.notificationHandler.cancelNoDataNotify();
            if(TaggedLogger.isDebugEnabled())
            {
            	OCNotificationManager.LOG.debug("NotificationUtils showNotification2Homescreen");
            }
            PendingIntent pending = PendingIntent.getBroadcast(manager.context, // ctx
                    0,
                    new Intent(notify_open_ui), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationHelper.clear(manager.context);
            NotificationHelper.showNormal(manager.context, pending, "Open channel OFF", "Current network is not supported", "");
        } else if (noDataConnection) {
            // Only one delayed message is queued at a time, and repeated calls do not restart the
            // delay. For example, calls at 0 s and 3 s still show the notice at 5 s.
            if (!manager.notificationHandler.hasMessages(NotificationHandler.MSG_SHOW_NO_DATA_CNT_NOTIFY)) {
                manager.notificationHandler.sendEmptyMessageDelayed(NotificationHandler.MSG_SHOW_NO_DATA_CNT_NOTIFY,
                        5000L);
            } else {
                OCNotificationManager.LOG.debug("already has msg MSG_SHOW_NO_DATA_CNT_NOTIFY ");
            }
        } else if (vpnEnabled) {
            NotificationHelper.showOn(manager.context, notify_open_ui);
        } else {
            hasNotification = false;
        }
        // The no-data branch returns true before anything is shown, which keeps the manager from
        // clearing the current notification during the delay.
        return hasNotification;
    }

    /**
     * * Callback function when VPN enabled. *
     */
    public final void onVpnEnabled() {
        vpnEnabled = true;
        noDataConnection = false;
        networkNotSupported = false;
        // Cancels a queued no-data notice so it does not appear after the VPN is back.
        manager.notificationHandler.cancelNoDataNotify();
    }
}
