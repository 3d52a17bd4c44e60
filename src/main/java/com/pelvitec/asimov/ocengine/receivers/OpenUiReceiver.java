/*
 * Opens the home screen when the open-UI action arrives; any other action, including the data-plan
 * action it is also registered for, does nothing here.
 */
package com.pelvitec.asimov.ocengine.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.vpnui.activity.HomeScreen;

final class OpenUiReceiver extends BroadcastReceiver {
	final NotificationReceiver owner;
	
	OpenUiReceiver(NotificationReceiver owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.pelvitec.asimov.ocengine.notify_open_ui".equals(action)) {
			Intent i = new Intent();
			NotificationReceiver.logger.debug("have installed CA, go to homescreen");
			i.setClass(owner.service, HomeScreen.class);
			// NEW_TASK is needed to start an activity from a service context, and CLEAR_TOP brings
			// an existing HomeScreen back by closing activities above it.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			owner.service.startActivity(i);
		}
	}
}
