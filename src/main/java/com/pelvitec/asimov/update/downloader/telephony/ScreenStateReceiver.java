/*
 * Keeps DataCounterPoller.screenOn current and starts or cancels polling as the screen turns off
 * or on.
 */
package com.pelvitec.asimov.update.downloader.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Screen events receiver used internally to control traffic polling.<br>
 * Polling does not take place when screen is on.
 * 
 */
final class ScreenStateReceiver extends BroadcastReceiver {
	final DataCounterPoller poller;
	
	ScreenStateReceiver(DataCounterPoller dataCounterPoller) {
		this.poller = dataCounterPoller;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if(Intent.ACTION_SCREEN_OFF.equals(action)) {
			this.poller.screenOn = false;
			if(this.poller.dataState == TelephonyManager.DATA_CONNECTED && (!poller.screenOn) &&  this.poller.running) {
				// Removing before posting leaves at most one pending poll task, even if screen-off
				// arrives while a poll is already queued.
				this.poller.handler.removeCallbacks(this.poller.pollTask);
				this.poller.handler.post(this.poller.pollTask);
			}
		} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
			this.poller.screenOn = true;
			// Because screenOn was just set to true, this test always passes, so turning the
			// screen on cancels any pending poll.
			if(this.poller.dataState != TelephonyManager.DATA_CONNECTED || poller.screenOn) {
				this.poller.handler.removeCallbacks(this.poller.pollTask);
			}
		}
	}
}
