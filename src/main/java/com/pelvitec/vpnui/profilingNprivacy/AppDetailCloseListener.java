/*
 * Click handler that finishes its AppDetailActivity, so the view it is set on acts as a close
 * control.
 */
package com.pelvitec.vpnui.profilingNprivacy;

import android.view.View;

final class AppDetailCloseListener
		implements View.OnClickListener {
	final AppDetailActivity activity;

	AppDetailCloseListener(AppDetailActivity appdetailactivity) {
 activity = appdetailactivity;

 }

	@Override
	public final void onClick(View v) {
 activity.finish();
 
 }

}
