/*
 * Builds and posts the app's status bar notifications. All of them share one notification ID, so
 * each post replaces whatever this class showed before, and clear removes it whichever method
 * posted it. Each is ongoing, so the user cannot swipe it away, and each uses the same small icon
 * and default priority. They differ only in their text and in what a tap does: open the launcher
 * activity, send a broadcast for a caller-given action, or fire a caller-supplied PendingIntent.
 */
package com.pelvitec.asimov.ocengine.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelvitec.asimov.ocengine.notification.OCNotificationManager;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.activity.OCLauncherActivity;
import com.pelvitec.vpnui.util.VpnPreferences;

public class NotificationHelper
{
	private final static TaggedLogger logger = TaggedLogger.getInstance(NotificationHelper.class);		
	
	/**
	 * Returns null and posts nothing when showing notifications is switched off; otherwise it
	 * posts an OFF notification whose text depends on whether setup is complete, and returns the
	 * built Notification.
	 */
	public static Notification showPersistent (Service service)
	{
		Notification notification = null;
		
		if (!OCNotificationManager.getInstance().isShowNotificationEnable())
		{
			logger.info("createPersistentNotification, not show notification since show notification enable is false");
			
			return null;
		}
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(service);
		if (VpnPreferences.isOcSetupComplete(service)) {
			builder.setContentTitle("Open Channel OFF");
			builder.setContentText("VPN disconnected");
			builder.setSubText("Touch to connect VPN");
		}
    	else {
    		builder.setContentTitle("Open Channel OFF");
    		builder.setContentText("OC is not setup");
    		builder.setSubText("Touch to setup OC to save your phone battery");
    	}
    	
    	Intent intent = new Intent(service, OCLauncherActivity.class);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 1 with FLAG_CANCEL_CURRENT voids any earlier activity PendingIntent for the
		// same intent, so only the newest one fires; FLAG_IMMUTABLE stops the holder from altering
		// the intent.
		PendingIntent pending = PendingIntent.getActivity(service, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		builder.setContentIntent(pending);
		builder.setSmallIcon(R.drawable.ocwhite);
		builder.setPriority(Notification.PRIORITY_DEFAULT);
		builder.setOngoing(true);
		
		notification = builder.build();
		
		// This is the same ID every other method here uses; giving one method a different value
		// would let two of these notifications show at once.
		int notificationID = 123;
		NotificationManager notificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Send the notification to the user.
		notificationManager.notify(notificationID, notification);

		return notification;
	}
	
	/**
	 * Cancels the shared ID, removing whichever of this class's notifications is showing; nothing
	 * happens if none is.
	 */
	public static void clear(Context context)
	{
		int notificationID = 123;
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		notificationManager.cancel(notificationID);
	}

	/**
	 * Posts a notification with the caller's text. A null or empty alertText leaves out the sub
	 * text, and a null intent leaves the notification with no tap action.
	 */
	public static void showNormal(Context context, PendingIntent intent, String mainText, String subText, String alertText)
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		
		builder.setContentTitle(mainText);
		builder.setContentText(subText);
		
		if (null!= alertText && !alertText.isEmpty()) {
			builder.setSubText(alertText);			
		}

		
		if (null != intent) {
			builder.setContentIntent(intent); 
			logger.debug("createNormal: not null intent:" + intent.toString());
		} else {
			logger.debug("createNormal:  null intent");			
		}
		
		builder.setSmallIcon(R.drawable.ocwhite);
		builder.setPriority(Notification.PRIORITY_DEFAULT);
		builder.setOngoing(true);
		
		Notification notification = builder.build();
		
		int notificationID = 123;
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Clear previous notification and send the notification to the user.
		
		notificationManager.cancel(notificationID);		
		notificationManager.notify(notificationID, notification);
	}	
	
	
	public static void showOn (Context context, String action)
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		
		builder.setContentTitle("Open Channel ON");
		builder.setContentText("Extending battery, protecting privacy");
		
		// A tap sends a broadcast with the given action; request code 0 keeps this PendingIntent
		// apart from the one showAlert builds with code 1 for the same action.
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, 
				new Intent(action), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(pending);
		builder.setSmallIcon(R.drawable.ocwhite);
		builder.setPriority(Notification.PRIORITY_DEFAULT);
		builder.setOngoing(true);
		
		Notification notification = builder.build();
		
		int notificationID = 123;
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Clear previous notification and send the notification to the user.
		
		notificationManager.cancel(notificationID);		
		notificationManager.notify(notificationID, notification);
	}	

	/**
	 * Shared by showOff and showDisconnected: a tap broadcasts the given action, and a null or
	 * empty alertText leaves out the sub text.
	 */
	private static void showAlert(
			Context context, String action, String mainText, String subText, String alertText)
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		
		builder.setContentTitle(mainText);
		builder.setContentText(subText);
		PendingIntent pending = PendingIntent.getBroadcast(context, 1, 
				new Intent(action), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		if (null!= alertText && !alertText.isEmpty()) {
			builder.setSubText(alertText);			
		}

		
		builder.setContentIntent(pending);
		builder.setSmallIcon(R.drawable.ocwhite);
		builder.setPriority(Notification.PRIORITY_DEFAULT);
		builder.setOngoing(true);
		
		Notification notification = builder.build();
		
		int notificationID = 123;
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Clear previous notification and send the notification to the user.
		
		notificationManager.cancel(notificationID);		
		notificationManager.notify(notificationID, notification);
	}
	
	public static void showOff(Context context, String action)
	{
		// Passes an empty alert text, so this notification has no sub text.
		NotificationHelper.showAlert(context, action, 
				"Open Channel OFF", "Touch to enable Open Channel", "");
	}
	
	public static void showDisconnected(Context context, String action)
	{
		NotificationHelper.showAlert(context, action, 
				"Open Channel OFF", "VPN disconnected", "Touch to connect VPN");
	}
}
