/*
 * Runs on the DataCounterPoller handler. It compares the current mobile counters with the previous
 * reading, reports a changed activity direction to the poller's listener, and then reposts itself.
 */
package com.pelvitec.asimov.update.downloader.telephony;

import android.telephony.TelephonyManager;

import com.pelvitec.asimov.update.downloader.system.NetworkStats;

/**
 * This runnable is used to poll traffic counters.<br>
 * Data activity is signalled only while the screen is off.<br>
 * The task is repeated at a fixed interval.
 *
 */
final class TrafficPollTask implements Runnable {
	final DataCounterPoller poller;
	private byte[] buffer;
	
	TrafficPollTask(DataCounterPoller dataCounterPoller) {
		this.poller = dataCounterPoller;
		buffer = new byte[20];
	}
	
	@Override
	public final void run() {
		
		long lastRxBytes = poller.rxBytes;
		long lastTxBytes = poller.txBytes;

		poller.rxBytes = NetworkStats.getMobileRxPackets(buffer);
		poller.txBytes = NetworkStats.getMobileTxPackets(buffer);

		// A zero previous reading, as after resetCounters, only records a baseline, and no
		// activity is reported on that pass.
		if((!poller.screenOn) && (lastRxBytes > 0 || lastTxBytes > 0)) {
			long rxDelta = poller.rxBytes - lastRxBytes;
			long txDelta = poller.txBytes - lastTxBytes;
			int curActivity = TelephonyManager.DATA_ACTIVITY_NONE;
			// Example: last rx 100 and tx 50, now rx 130 and tx 50, give deltas 30 and 0, so
			// DATA_ACTIVITY_IN. Equal or falling counters stay NONE.
			if(rxDelta > 0 && txDelta > 0) {
				curActivity = TelephonyManager.DATA_ACTIVITY_INOUT;
			} else if(rxDelta > 0 && txDelta == 0) {
				curActivity = TelephonyManager.DATA_ACTIVITY_IN;
			} else if(rxDelta == 0 && txDelta > 0) {
				curActivity = TelephonyManager.DATA_ACTIVITY_OUT;
			}
			
			// Only a change in direction is reported, so a steady stream fires the listener once.
			if((poller.dataActivity != curActivity) && (!poller.screenOn)) {
				poller.dataActivity = curActivity;

				if(poller.listener != null) {
					poller.listener.onDataActivity(poller.dataActivity);
				}
			}
		}
		
		// The loop ends when the screen turns on or stop clears running; ScreenStateReceiver or
		// DataStateListener posts it again.
		if((!poller.screenOn) && poller.running) {
			poller.handler.postDelayed(this, DataCounterPoller.POLL_INTERVAL_MS);
		}
	}
}
