/*
 * Row click handler that, while its adapter is enabled, passes the row's tagged AppItem to
 * onItemDetailRequested; other clicks are dropped.
 */
package com.pelvitec.vpnui.profilingNprivacy;

import android.view.View;

final class ItemRowClickListener
		implements android.view.View.OnClickListener {
	final AppItemAdapter owner;

	ItemRowClickListener(AppItemAdapter appiemadapter) {
		super();
		owner = appiemadapter;
	}

	@Override
	public final void onClick(View v) {
		if (owner.enabled) {
			AppItem appitem = (AppItem) v.getTag();
			owner.onItemDetailRequested(appitem);
		}
	}
}
