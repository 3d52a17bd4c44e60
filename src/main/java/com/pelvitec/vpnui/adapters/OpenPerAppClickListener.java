/*
 * Starts the per-app usage screen when a category row's left region is tapped, sending the
 * fragment's current time range and this row's category as enum ordinals in the intent extras.
 */
package com.pelvitec.vpnui.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.pelvitec.asimov.ocengine.datacontrol.CategoryTrafficInfo;
import com.pelvitec.vpnui.activity.DataManagerPerAppActivity;

/**
 * Transitions to opening the "Data Usage per App" page
 */
final class OpenPerAppClickListener implements View.OnClickListener {

	final DataManagerAdapter owner;
	private CategoryTrafficInfo category;
	private Context context;

	public OpenPerAppClickListener(DataManagerAdapter adapter,
			CategoryTrafficInfo categoryParam, Context contextParam) {
		owner = adapter;
		category = categoryParam;
		context = contextParam;
	}

	@Override
	public final void onClick(View aView) {

		final Intent perAppIntent =
			new Intent(context, DataManagerPerAppActivity.class);
		// Needs owner.fragment to have been set through setFragment before any tap, since the time
		// range is read from it here.
		perAppIntent.putExtra(
			"TIME_RANGE_KEY",
			owner.fragment.getTimeRange().ordinal());

		perAppIntent.putExtra(
			"DATA_TYPE_KEY",
			category.getCategory().ordinal());

		context.startActivity(perAppIntent);
	}
}
