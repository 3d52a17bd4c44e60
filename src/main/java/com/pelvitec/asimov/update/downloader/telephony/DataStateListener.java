package com.pelvitec.asimov.update.downloader.telephony;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Telephony events listener.<br>
 * Polls data activity counters when data state transitions to {@link TelephonyManager}.DATA_CONNECTED.<br>
 * Stops polling with the disconnected, connecting and suspended data states.
 * 
 */
final class DataStateListener extends PhoneStateListener {
	final DataCounterPoller poller;
	
	DataStateListener(DataCounterPoller dataCounterPoller) {
		this.poller = dataCounterPoller;
	}

	@Override
	public final void onDataConnectionStateChanged(int aState) {
		// Stored before the switch, so the checks below see the new state.
		this.poller.dataState = aState;
		switch(aState) {
		case TelephonyManager.DATA_CONNECTED:
			if(this.poller.dataState == TelephonyManager.DATA_CONNECTED && (!this.poller.screenOn) && this.poller.running) {
				// Removing first guarantees at most one poll chain is pending.
				this.poller.handler.removeCallbacks(this.poller.pollTask);
				this.poller.handler.post(this.poller.pollTask);
			}
			break;
		case TelephonyManager.DATA_DISCONNECTED:
		case TelephonyManager.DATA_CONNECTING:
		case TelephonyManager.DATA_SUSPENDED:
			if((this.poller.dataState != TelephonyManager.DATA_CONNECTED) || this.poller.screenOn) {
				// Cancels the pending poll; a poll already running still reposts unless the screen
				// is on or running is false.
				this.poller.handler.removeCallbacks(this.poller.pollTask);
			}
			break;
		default:
			break;
		}
	}
}
