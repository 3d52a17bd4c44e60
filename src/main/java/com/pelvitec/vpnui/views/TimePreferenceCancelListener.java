/*
 * Handles a dialog button by cancelling the dialog, whichever button was pressed, and keeps the
 * TimePreference it was created for.
 */
package com.pelvitec.vpnui.views;

import android.content.DialogInterface;

final class TimePreferenceCancelListener implements DialogInterface.OnClickListener {

	final TimePreference timePreference;
	
	TimePreferenceCancelListener(TimePreference timePreference) {
		this.timePreference = timePreference;
	}
	
	/**
	 * Cancels the dialog.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}	
}
