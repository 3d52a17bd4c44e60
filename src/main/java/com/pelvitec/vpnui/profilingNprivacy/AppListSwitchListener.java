/*
 * Handles the on/off switch of AppListActivity: it saves the switch position as the enabled flag
 * of the activity's type, then refreshes whether the list rows react to clicks.
 */
package com.pelvitec.vpnui.profilingNprivacy;

import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.pelvitec.app.ServiceApiManager;

final class AppListSwitchListener
		implements android.widget.CompoundButton.OnCheckedChangeListener {
	final AppListActivity   activity;
	final Switch switchView;

	AppListSwitchListener(AppListActivity applistactivity, Switch switch1) {
 activity = applistactivity;
 switchView = switch1;
 
 }

	@Override
	public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
 AppListActivity.log.info((new StringBuilder()).append("Change switch of ").append(activity.type).append(" to ").append(switchView.isChecked()).toString());
 try {
  ServiceApiManager.getInstance().setTypeEnabled(activity.type, switchView.isChecked());
  if (activity.adapter != null) {
   // The adapter follows isTypeActive rather than the switch value. The adapter stays null until
   // AppLoadTask has built it.
   activity.adapter.setEnabled(ServiceApiManager.getInstance().isTypeActive(activity.type));
   activity.listView.invalidateViews();
  }
 } catch (Exception exception) {
  // The switch is not moved back when the save or the check fails.
  Toast.makeText(activity, "Failed to save the switch state", Toast.LENGTH_LONG).show();
 }
}
}
