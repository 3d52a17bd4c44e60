/*
 * Button handler that passes its NewItemActivity and State.Disabled to
 * NewItemActivity.access$3100; it keeps no other state.
 */
package com.pelvitec.vpnui.profilingNprivacy;

import android.view.View;

import com.pelvitec.asimov.ocengine.profilingNprivacy.State;

final class SetDisabledListener implements View.OnClickListener
{
	final NewItemActivity activity;
	
	SetDisabledListener(NewItemActivity activity_)
	{
		activity = activity_;
	}
	
    final public void onClick(View v)
    {
    	NewItemActivity.access$3100(activity, State.Disabled);
    }
}
