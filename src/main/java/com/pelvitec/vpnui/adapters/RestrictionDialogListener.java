/*
 * Opens a multi-choice dialog of a category's limits when a row's right region is tapped. The
 * choice, confirm and cancel listeners all reach this object, sharing its restrictions array and
 * category, so the confirm step saves whatever the checkboxes last set.
 */
package com.pelvitec.vpnui.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.datacontrol.CategoryTrafficInfo;

final class RestrictionDialogListener implements View.OnClickListener {
	final DataManagerAdapter owner;
	boolean[] restrictions;
	CategoryTrafficInfo category;
	private Context context;

	public RestrictionDialogListener(DataManagerAdapter adapter,
			CategoryTrafficInfo categoryParam, Context contextParam) {
		owner = adapter;
		// [Upper, Lower, Daily, Roaming]
		restrictions = new boolean[] { true, true, true, true };
		category = categoryParam;
		category.getCategoryName();
		context = contextParam;
	}

	@Override
	public final void onClick(View aView) {
		// Reloaded on each tap, so the dialog starts from the service's current mask and not from
		// edits left by a cancelled dialog.
		restrictions = DataManagerAdapter.getRestrictions(category);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final CharSequence[] items = new CharSequence[4];
		items[0] = "Upper limit";
		items[1] = "Lower limit";
		// the upper and lower limits come from the service
		try {
			items[0] = ServiceApiManager.getInstance().getHighThresholdPercent() + "% of plan";
			items[1] = ServiceApiManager.getInstance().getLowThresholdPercent() + "% of plan";
		} catch (Exception e) {
			e.printStackTrace();
		}
		items[2] = "Daily limit";
		items[3] = "Roaming";

		builder.setTitle("Limit " + category.getCategoryName()
				+ " on mobile at:");

		// The boxes start from this array, and the choice listener updates the same array.
		builder.setMultiChoiceItems(items, restrictions,
				new RestrictionChoiceListener(this));
		builder.setPositiveButton("OK", new RestrictionConfirmListener(this));
		builder.setNegativeButton("Cancel", new RestrictionCancelListener(this));

		AlertDialog alert = builder.create();
		alert.show();

	}
}
