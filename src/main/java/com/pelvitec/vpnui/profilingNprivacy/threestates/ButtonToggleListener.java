/*
 * Click handler that ThreeStateButton sets on itself, so each click moves the button to its next
 * state through cycleState.
 */
package com.pelvitec.vpnui.profilingNprivacy.threestates;

import android.view.View;

final class ButtonToggleListener implements View.OnClickListener
{
	final ThreeStateButton button;
	
	ButtonToggleListener(ThreeStateButton button_)
	{
		button = button_;
	}
	
    final public void onClick(View v)
    {
        button.cycleState();
    }
}
