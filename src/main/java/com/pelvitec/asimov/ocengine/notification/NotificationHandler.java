/*
 * Handler running on the looper the manager passes in, which carries out two delayed jobs for the
 * notification package. One job shows the deferred no-data notification that
 * InfoNotificationHandler queued. The other, queued by WarningNotificationHandler while
 * restriction is paused, re-runs the manager's handle() once a minute so the remaining-minutes
 * text stays current, and stops when the pause ends. Every message is dropped while notifications
 * are disabled.
 */
package com.pelvitec.asimov.ocengine.notification;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvitec.asimov.ocengine.datacontrol.DataControlMonitor;
import com.pelvitec.asimov.ocengine.util.NotificationHelper;
import com.pelvitec.crypto.TaggedLogger;

final class NotificationHandler extends Handler {
    final OCNotificationManager manager;
    /**
     * Message codes are checked with hasMessages and removeMessages, so each code has at most one
     * pending message.
     */
    public final static int MSG_SHOW_NO_DATA_CNT_NOTIFY = 1;
    public final static int MSG_DETECT_RESTRICTION_ENDTIME = 2;

    /**
     * Constructor.
     */
    public NotificationHandler(OCNotificationManager manager, Looper looper) {
        super(looper);
        this.manager = manager;
    }

    /**
     * Schedule the next check of the remaining restriction pause time.
     */
    final void scheduleRestrictionCheck() {
        // This guard keeps one pending check, so repeated warning handle() calls do not stack up
        // several one-minute timers.
        if (!hasMessages(NotificationHandler.MSG_DETECT_RESTRICTION_ENDTIME))
		{
			sendEmptyMessageDelayed(NotificationHandler.MSG_DETECT_RESTRICTION_ENDTIME,
		                    60000L);
		}
    }

    /**
     * Cancel a pending "no data connection" notification.
     */
    public final void cancelNoDataNotify() {
        removeMessages(MSG_SHOW_NO_DATA_CNT_NOTIFY);
    }

    /*****
     * * Handle message to show the no data notification or check the restriction end time. *
     */
    @Override
    public final void handleMessage(Message msg) {
        // Dropped messages are not requeued. Re-enabling notifications calls the manager's
        // handle(), which schedules the check again if the pause is still running.
        if (!manager.isShowNotificationEnable()) {
            OCNotificationManager.LOG.info("ignore handleMessage since show notification eanble is false");
            return;
        }
        switch (msg.what) {
            case MSG_SHOW_NO_DATA_CNT_NOTIFY:
                OCNotificationManager.LOG.debug("show no data off notification");
				
                String notify_open_ui = "com.pelvitec.asimov.ocengine.notify_open_ui";
                if(TaggedLogger.isDebugEnabled())
                {
                	OCNotificationManager.LOG.debug("NotificationUtils showNotification2Homescreen");
                }
                PendingIntent pending = PendingIntent.getBroadcast(manager.context, // ctx
                        0,
                        new Intent(notify_open_ui), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationHelper.clear(manager.context);
                NotificationHelper.showNormal(manager.context, pending, "Open channel  OFF", "No data connection available", "");
                break;
            case MSG_DETECT_RESTRICTION_ENDTIME:
                OCNotificationManager.LOG.debug("query remain restriction");
                // Refreshes the notification first. The message being handled is already dequeued,
                // so the warning handler may queue the next check itself.
                OCNotificationManager.getInstance().handle();
                DataControlMonitor monitor = DataControlMonitor.getInstance();
                int remainMinutes = monitor.getRemainingMinutes();

                // For example, 12 minutes left queues another check in 60 s, and that call does
                // nothing if handle() already queued one. 0 minutes stops polling and removes any
                // check handle() just queued.
                if (remainMinutes > 0) {
                    scheduleRestrictionCheck();
                } else {
                    OCNotificationManager.LOG.debug("stop restriction time detect since restriction is resumed");
                    removeMessages(MSG_DETECT_RESTRICTION_ENDTIME);
                }
                break;
            default:
                break;
        }
    }
}
