/*
 * Flips one App's state when its row is clicked, but only while the owning AppListAdapter's
 * enabled flag is set. The new state goes to the row checkbox and to the App, and is passed to
 * ServiceApiManager.applyApp. If any step throws, the checkbox, the App state and the label go
 * back to their earlier values. Either way, the adapter is then told to rebind.
 */
package com.pelvitec.vpnui.adapters;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.profilingNprivacy.App;
import com.pelvitec.asimov.ocengine.profilingNprivacy.State;
import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;
import com.pelvitec.oc.R;

final class AppToggleListener implements View.OnClickListener {
	
	private App app = null;
	private TYPE type = null;
	private String enabledLabel = null;
	private String disabledLabel = null;
	
	final AppListAdapter parent;

	public AppToggleListener(AppListAdapter parent, TYPE type, App app,  String enabledLabel, String disabledLabel) {
		this.parent = parent;
		this.app = app;
		this.type = type;
		this.enabledLabel = enabledLabel;
		this.disabledLabel = disabledLabel;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void onClick(View v) {
		// This is checked at click time, so setEnabled(false) stops toggles even on rows that were
		// already bound.
		if (parent.enabled)
		{
			CheckBox checkbox = AppListViewFinder.findCachedView(v, R.id.exclusion_checkbox);
			TextView artist = AppListViewFinder.findCachedView(v, R.id.artist);
			// Save previous state
			boolean previous_state = checkbox.isChecked();
			boolean state = !previous_state;
			
			try
			{
				checkbox.setChecked(state);
				this.app.setState(state?State.Enabled:State.Disabled);
				// If this throws, the label update below is skipped and the catch block rolls
				// everything back.
				ServiceApiManager.getInstance().applyApp(this.type, this.app);
				artist.setText(state?this.enabledLabel:this.disabledLabel);
			}
			catch(Exception e)
			{
				// Restore state
				checkbox.setOnClickListener(null);
				this.app.setState(previous_state?State.Enabled:State.Disabled);
				checkbox.setChecked(previous_state);
				artist.setText(previous_state?this.enabledLabel:this.disabledLabel);
				checkbox.setOnClickListener(this);
			}

			// Runs after both success and rollback, so rows are rebound from the App's state.
			parent.notifyDataSetChanged();
		}
	}
}
