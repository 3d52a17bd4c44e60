/*
 * On click, switches an AdStatsFragment between last-day and last-week stats, sets the button to
 * the new range's icon and loads that period.
 */
package com.pelvitec.vpnui.views;

import android.view.View;

final class TimeRangeToggleListener implements View.OnClickListener {

	final AdStatsFragment rangeView;
	
	TimeRangeToggleListener(AdStatsFragment view) {
		this.rangeView = view;
	}
	
	public final void onClick(View v) {
		// Any period other than LASTDAY, including null, switches to LASTDAY.
		if (rangeView.period == BillingPeriod.LASTDAY) {
			rangeView.timeButton.setImageDrawable(rangeView.weekIcon);
			rangeView.setPeriod(BillingPeriod.LASTWEEK);
			// Reads rangeView.period after setPeriod, so the load uses the updated field only if
			// setPeriod writes it.
			rangeView.loadPeriod(rangeView.period);
		} else {
			rangeView.timeButton.setImageDrawable(rangeView.dayIcon);
			rangeView.setPeriod(BillingPeriod.LASTDAY);
			rangeView.loadPeriod(rangeView.period);
		}		
	}	
}
