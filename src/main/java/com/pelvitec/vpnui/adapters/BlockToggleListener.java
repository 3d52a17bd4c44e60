/*
 * Toggles a tracker domain between blocked and allowed when the row's block area is clicked. It
 * reads the CookieSummary's current state and writes the opposite to the summary and to
 * ServiceApiManager.setSuspiciousPolicy, keyed by the domain key. It then updates the checkbox and
 * status text, and puts the old state back if anything throws. Afterwards it rebinds the
 * TrackerListAdapter and calls its BlockStateListener if one is set.
 */
package com.pelvitec.vpnui.adapters;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.common.CookieSummary;
import com.pelvitec.oc.R;

final class BlockToggleListener implements View.OnClickListener {
	final TrackerListAdapter parent;
	final CookieSummary info;

	BlockToggleListener(TrackerListAdapter parent, CookieSummary info) {
		this.parent = parent;
		this.info = info;
	}

	/**
	 * {@inheritDoc}
	 */
	public void onClick(View v) {
		// v is the view this listener was set on and must contain both ids; otherwise these
		// lookups return null.
		CheckBox block_icon = (CheckBox) v.findViewById(R.id.blockIcon);
		TextView block_status = (TextView) v.findViewById(R.id.blockStatus);
		
		// Save previous state
		int   previous_state = info.getCurrentState();
		
		// Switch; state 0 means blocked, 1 allowed
		boolean state = previous_state == 0 ? true: false;
		state = !state;

		// Example: previous 0 gives state false and newValue 1, which allows; previous 1, or any
		// other nonzero value, gives newValue 0, which blocks.
		int newValue = state? 0: 1;
		try {
			block_icon.setChecked(state);
			info.setCurrentState(newValue);
			ServiceApiManager.getInstance().setSuspiciousPolicy(info.getDomainKey(),
					newValue);
			block_icon.setChecked(state);

			block_status.setText(parent.activity
					.getString(state ? R.string.state_block : R.string.state_allow));

		} catch (Exception e) {
			// Restore previous state
			newValue = previous_state;
			// Recomputes the flag from the restored value, so 0 shows blocked and anything else
			// shows allowed.
			state = newValue== 0;
			info.setCurrentState(newValue);
			block_icon.setChecked(state);
			block_status.setText(parent.activity
					.getString(state ? R.string.state_block : R.string.state_allow));
		}

		parent.notifyDataSetChanged();
		if ( parent.callback != null ) {
			// Notify update
			parent.callback.onChanged();
		}
	}
}
