/*
 * Click handler that finishes its AppListActivity, letting the view it is set on act as a close
 * control.
 */
package com.pelvitec.vpnui.profilingNprivacy;

import android.view.View;

final class AppListCloseListener
		implements View.OnClickListener {
	final AppListActivity activity;

	AppListCloseListener(AppListActivity applistactivity) {
 activity = applistactivity;

 }

	@Override
	public final void onClick(View v) {
 activity.finish();

 }
}
