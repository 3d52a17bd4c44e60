/*
 * Toggles a tracker domain between block and allow when its row in PerAppBlockFragment is tapped.
 * It sends the new state to the service and puts the row back the way it was if anything in the
 * update throws.
 */
package com.pelvitec.vpnui.views;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.profilingNprivacy.CookieBlockedInfo;
import com.pelvitec.oc.R;

final class ListItemClickListener implements AdapterView.OnItemClickListener {

	final PerAppBlockFragment fragment;
	
	ListItemClickListener(PerAppBlockFragment fragment) {
		this.fragment = fragment;
	}
	
	public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		boolean blocked = false;
		boolean wasBlocked = false;
		
		CookieBlockedInfo info = (CookieBlockedInfo) fragment.adapter.getItem(position);
		CheckBox checkBox = (CheckBox) v.findViewById(R.id.blockIcon);
		TextView label = (TextView) v.findViewById(R.id.blockStatus);
		int origState = info.getCurrentState();
		// state 0 is shown as blocked, any other state as allowed
		wasBlocked = (origState == 0);
		try {
			blocked = !wasBlocked;
			checkBox.setChecked(blocked);
			// Any non-zero state counts as allowed, so a row in state 2 is set to 0 (block), and a
			// blocked row is set to 1.
			int newState = blocked ? 0 : 1;
			info.setState(newState);
			// info was already changed above, so if this call throws, the catch block restores
			// origState along with the old checkbox and label.
			ServiceApiManager.getInstance().setSuspiciousPolicy(info.getDomainName(), newState);
			checkBox.setChecked(blocked);
			label.setText(fragment.getString(blocked ? R.string.state_block : R.string.state_allow));
		} catch (Exception e) {
			info.setState(origState);
			checkBox.setChecked(wasBlocked);
			label.setText(fragment.getString(wasBlocked ? R.string.state_block : R.string.state_allow));
		}
		// The list is refreshed and the listener told on both success and rollback.
		fragment.adapter.notifyDataSetChanged();
		if (fragment.listener != null) {
			fragment.listener.onBlockChanged();
		}
	}
}
