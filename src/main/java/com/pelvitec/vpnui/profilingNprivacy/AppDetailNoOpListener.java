/*
 * Click handler whose onClick does nothing, so a view using it takes clicks with no effect; the
 * stored activity is not read here.
 */
package com.pelvitec.vpnui.profilingNprivacy;

import android.view.View;

final class AppDetailNoOpListener
		implements View.OnClickListener {
	final AppDetailActivity activity;

	AppDetailNoOpListener(AppDetailActivity appdetailactivity) {
 activity = appdetailactivity;

 }

	@Override
	public final void onClick(View v) {
 }
}
