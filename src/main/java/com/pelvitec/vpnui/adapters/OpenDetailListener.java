/*
 * Opens CookieDetailActivity for one tracker summary when its row is clicked. It passes the
 * adapter's activity and its host, which stays null unless setHost was called.
 */
package com.pelvitec.vpnui.adapters;

import android.view.View;

import com.pelvitec.asimov.ocengine.common.CookieSummary;
import com.pelvitec.vpnui.activity.CookieDetailActivity;

final class OpenDetailListener implements View.OnClickListener {
	final TrackerListAdapter parent;
	final CookieSummary info;
	
	OpenDetailListener(TrackerListAdapter parent, CookieSummary info) {
		this.parent = parent;
		this.info = info;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void onClick(View v) {
		CookieDetailActivity.start(parent.activity, info, parent.host);
	}
}
