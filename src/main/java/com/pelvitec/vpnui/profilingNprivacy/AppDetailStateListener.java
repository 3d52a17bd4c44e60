/*
 * Click handler that applies the clicked three-state box's state to the whole app and its children
 * for the activity's type, then calls AppDetailActivity.access$3300.
 */
package com.pelvitec.vpnui.profilingNprivacy;

import android.view.View;

import com.pelvitec.vpnui.profilingNprivacy.threestates.ThreeStateCheckBox;

final class AppDetailStateListener
		implements View.OnClickListener {
	final AppDetailActivity activity;

	AppDetailStateListener(AppDetailActivity appdetailactivity) {
 activity = appdetailactivity;

 }

	@Override
	public final void onClick(View v) {
 ThreeStateCheckBox threestatecheckbox = (ThreeStateCheckBox) v;
 activity.appItem.app.setStateWithChildren(threestatecheckbox.getState(), activity.type);
 AppDetailActivity.access$3300(activity);
 }
}
