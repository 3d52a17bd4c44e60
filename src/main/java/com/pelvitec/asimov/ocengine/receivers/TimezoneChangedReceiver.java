/*
 * Sends a profile update to the client engine when the system reports a timezone change to an ID
 * different from the last one seen. The baseline is the default timezone at construction and is
 * replaced after each update, so repeated broadcasts for the same zone, or broadcasts without the
 * extra, are ignored.
 */
package com.pelvitec.asimov.ocengine.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.client.core.ClientEngine;
import com.pelvitec.crypto.TaggedLogger;

import java.util.TimeZone;

public class TimezoneChangedReceiver extends BroadcastReceiver {
	private static final TaggedLogger logger = TaggedLogger.getInstance(TimezoneChangedReceiver.class);
	
	private String currentTimezone;
	
	public TimezoneChangedReceiver() {
		currentTimezone = TimeZone.getDefault().getID();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (TaggedLogger.isDebugEnabled()) {
			logger.debug("Timezone Changed Action received");
		}
		
		String action = intent.getAction();
		if (action != null && Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {						
			// The "time-zone" extra holds the new default timezone ID
			String newDefaultTimezoneId = intent.getStringExtra("time-zone");
			if (newDefaultTimezoneId != null && !currentTimezone.equals(newDefaultTimezoneId)) {
				if (TaggedLogger.isDebugEnabled()) {
					logger.debug("Timezone change detected, new timezone " + newDefaultTimezoneId);
				}
				ClientEngine.getInstance().sendProfileUpdate(true, false);
				// Stored only after the update call, so if that call throws, the old ID stays and
				// the next broadcast tries again.
				currentTimezone = newDefaultTimezoneId;
			}
		}
	}

}
