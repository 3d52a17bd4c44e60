/*
 * Handles a click on an app row in SslPinningAppAdapter. When the adapter holds domain SSL info,
 * it first asks in a dialog whether to go to Manage Applications, with the answers handled by
 * ManageAppsDialogListener and CancelDialogListener. Otherwise it opens ManageSitesScreen for the
 * item at this position directly.
 */
package com.pelvitec.vpnui.adapters;

import android.app.AlertDialog;
import android.view.View;

import com.pelvitec.asimov.ocengine.common.AppOptInfo;
import com.pelvitec.vpnui.activity.ManageSitesScreen;

final class RowClickListener implements View.OnClickListener {
	
	final SslPinningAppAdapter parent;

	/**
	 * Set at bind time and used as an index into the adapter's current items list at click time.
	 */
	int position;

	public RowClickListener(SslPinningAppAdapter parent, int position) {
		this.parent = parent;
		this.position = position;
	}

	/**
	 * {@inheritDoc}
	 */
	public void onClick(View v) {
		if (parent.sslInfo != null) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(parent.activity);
			builder
			.setMessage("Go to Manage Applications?")
			.setCancelable(false)
			.setPositiveButton("Yes", new ManageAppsDialogListener(this))
			.setNegativeButton("No", new CancelDialogListener(this));
			final AlertDialog alert = builder.create();
			alert.show();
		} else {
			AppOptInfo item = parent.items.get(position);
			ManageSitesScreen.start(v.getContext(), item);
		}
	}

}
