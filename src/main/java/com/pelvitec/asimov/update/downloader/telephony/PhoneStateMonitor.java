/*
 * Source of data-activity events, delivered to a PhoneStateListener between start and stop.
 */
package com.pelvitec.asimov.update.downloader.telephony;

import android.telephony.PhoneStateListener;

public interface PhoneStateMonitor {

	void start();
	void setListener(PhoneStateListener listener);
	void stop();
}
