/*
 * Installs by asking the user. If the downloaded file exists, it posts a notification; tapping it
 * opens the system package installer on that file. The time of the last notification is kept in
 * shared preferences, and a new one is posted only once at least the configured interval has
 * passed. Install calls inside that interval therefore only log at debug level.
 */
package com.pelvitec.asimov.update.installer.strategy;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.pelvitec.asimov.update.logging.Logger;
import com.pelvitec.oc.R;

import java.io.File;

class NotificationInstaller implements Installer {

    private static final Logger log = Logger.forClass(NotificationInstaller.class);

    private long notificationIntervalMs;

    private Context context;

    public NotificationInstaller(Context context) {
        this.context = context;
        // The resource value is in minutes, and multiplying by 60 * 1000 turns it into
        // milliseconds: 60 becomes 3,600,000. The product is computed as an int before it is
        // widened to long.
        notificationIntervalMs = context.getResources().getInteger(R.integer.installer_upgrade_notification_interval_min)
                * 60 * 1000;
    }

    @Override
    public final void install(final Uri uriDownloadFile) {
        String downloadFilePath = uriDownloadFile.getScheme();
        String fileToInstall = uriDownloadFile.getPath();
        File oldFile = new File(fileToInstall);

        log.info("Update downloaded. Starting installation:" + fileToInstall
                + ", upgrade file path is:" + oldFile.getAbsolutePath()
                + ", oldFile.exists():" + oldFile.exists());

        if (oldFile.exists()) {
            SharedPreferences myPreferences = context.getSharedPreferences("installer.upgrade_check",
                    Context.MODE_PRIVATE);
            // The default is 0 when nothing is stored yet, so pastTime equals the current epoch
            // time and the first call passes the interval check.
            long storedNotificationTime = myPreferences.getLong("installer_notification_time", 0);
            long pastTime = System.currentTimeMillis() - storedNotificationTime;

            if (pastTime >= notificationIntervalMs) {
                String filePostfix = oldFile.getAbsolutePath();
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setContentTitle(context.getString(R.string.upgrade_notification_title));
                builder.setContentText(context.getString(R.string.upgrade_notification_content));

                log.debug("Invoke system install to install upgraded OC client " + filePostfix);
                // An ACTION_VIEW intent with the APK MIME type is what opens the system installer
                // on the file.
                Intent installApk = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(
                                Uri.parse("file:///" + filePostfix),
                                "application/vnd.android.package-archive");
                PendingIntent contentIntent = PendingIntent.getActivity(context,
                        1, installApk, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(contentIntent);
                builder.setTicker(context.getString(R.string.upgrade_notification_ticker));
                builder.setSmallIcon(R.drawable.brand);
                builder.setAutoCancel(true);

                int APPLICATION_PRIORITY = Notification.PRIORITY_DEFAULT;
                builder.setPriority(APPLICATION_PRIORITY);

                // The fixed id 1100 means a later notification replaces an earlier one instead of
                // stacking beside it.
                Notification notification = builder.build();
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                        1100, notification);

                // The timestamp is saved only after the notification is posted, so the interval
                // counts from the last notification actually shown.
                this.context.getSharedPreferences("installer.upgrade_check",
                        Context.MODE_PRIVATE).edit()
                        .putLong("installer_notification_time", System.currentTimeMillis())
                        .apply();
            } else {
                log.debug("Past time from last notification is " + pastTime
                        + " is < minNotifIntervel " + notificationIntervalMs);
            }
        }
    }
}
