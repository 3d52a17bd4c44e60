/*
 * Handles the dialog's confirm button by finishing the adapter's activity and opening
 * ManageSitesScreen for the app at the row's position. It reaches both through the
 * RowClickListener's adapter.
 */
package com.pelvitec.vpnui.adapters;

import android.content.DialogInterface;

import com.pelvitec.asimov.ocengine.common.AppOptInfo;
import com.pelvitec.vpnui.activity.ManageSitesScreen;

final class ManageAppsDialogListener implements DialogInterface.OnClickListener {

	final RowClickListener parent;

	ManageAppsDialogListener(RowClickListener parent) {
		this.parent = parent;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void onClick(DialogInterface dialog, int id) {
		parent.parent.activity.finish();

		AppOptInfo item = parent.parent.items.get(parent.position);
		ManageSitesScreen.start(parent.parent.activity, item);
	}
}
