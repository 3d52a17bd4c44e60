/*
 * ThreeStateCheckBox sets it as its button's clickListener, so it runs after cycleState has
 * changed the state. It passes the box, not the button, to the box's stateListener; when none is
 * set it does nothing.
 */
package com.pelvitec.vpnui.profilingNprivacy.threestates;

import android.view.View;

final class CheckBoxStateForwarder implements View.OnClickListener
{
	final ThreeStateCheckBox checkBox;
	
	CheckBoxStateForwarder(ThreeStateCheckBox checkBox_)
	{
		checkBox = checkBox_;
	}
	
	final public void onClick(View button_)
	{
		if (checkBox.stateListener != null)
		{
			checkBox.stateListener.onClick(checkBox);
		}
	}
}
