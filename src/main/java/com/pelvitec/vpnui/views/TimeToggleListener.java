/*
 * Click handler for the fragment's time button: flips timeRange between LASTDAY and PLAN, swaps
 * the button icon to match and reloads through loadRange; any other range value leaves everything
 * unchanged.
 */
package com.pelvitec.vpnui.views;

import android.view.View;

final class TimeToggleListener implements View.OnClickListener {
	final DataTypeFragment frag;
	
	TimeToggleListener(DataTypeFragment fragment) {
		frag = fragment;
	}
	
	@Override
	public final void onClick(View v) {
		
			if (frag.timeRange == BillingPeriod.LASTDAY) {
				frag.timeButton.setImageDrawable(frag.planDrawable);
				frag.timeRange = BillingPeriod.PLAN;
				frag.loadRange(frag.timeRange);
			} else if (frag.timeRange == BillingPeriod.PLAN) {
				frag.timeButton.setImageDrawable(frag.dayDrawable);
				frag.timeRange = BillingPeriod.LASTDAY;
				frag.loadRange(frag.timeRange);
			}
		}
}
