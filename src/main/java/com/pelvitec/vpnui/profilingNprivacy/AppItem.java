/*
 * One row of the app list, pairing installed package info with the engine's App model and filling
 * a profiling_app_row view from both.
 */
package com.pelvitec.vpnui.profilingNprivacy;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.asimov.ocengine.profilingNprivacy.App;
import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;
import com.pelvitec.asimov.ocengine.profilingNprivacy.Utils;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.profilingNprivacy.threestates.ThreeStateCheckBox;

public final class AppItem
{

	public PackageInfo packageInfo;
	public App app;
	/**
	 * The label and icon are loaded through the activity's PackageManager on every bind, and
	 * enabled only reaches the state checkbox.
	 */
	public final void bindView(TYPE type, View view, Activity activity, android.view.View.OnClickListener selectListener, boolean enabled) {
		((TextView)view.findViewById(R.id.title)).setText(packageInfo.applicationInfo.loadLabel(activity.getPackageManager()));
		TextView textBytes = (TextView)view.findViewById(R.id.textViewBytes);
		ThreeStateCheckBox stateButton = ((ThreeStateCheckBox)view.findViewById(R.id.stateButton));
		stateButton.setType(type);
		if (type == TYPE.Profiling)
		{
			textBytes.setText(Utils.toString(app.getBytes()));
		}
		else
		{
			// INVISIBLE rather than GONE keeps the row's layout the same for both types.
			textBytes.setVisibility(View.INVISIBLE);
		}
		stateButton.setState(app.getState());
		stateButton.setStateListener(selectListener);
		// Tagging the checkbox with this item lets ItemCheckClickListener find the row's AppItem
		// from the clicked view.
		stateButton.setTag(this);
		stateButton.setEnabled(enabled);
		((ImageView)view.findViewById(R.id.app_image)).setImageDrawable(packageInfo.applicationInfo.loadIcon(activity.getPackageManager()));
	}
}
