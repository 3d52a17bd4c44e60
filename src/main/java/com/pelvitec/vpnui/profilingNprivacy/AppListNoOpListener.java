/*
 * Click handler whose onClick does nothing; the AppListActivity it stores is not read here.
 */
package com.pelvitec.vpnui.profilingNprivacy;

import android.view.View;

final class AppListNoOpListener
		implements View.OnClickListener {
	final AppListActivity activity;

	AppListNoOpListener(AppListActivity applistactivity) {
 activity = applistactivity;

 }

	@Override
	public final void onClick(View v) {
 }
}
