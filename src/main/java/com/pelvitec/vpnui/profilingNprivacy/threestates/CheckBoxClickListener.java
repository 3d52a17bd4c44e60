package com.pelvitec.vpnui.profilingNprivacy.threestates;

import android.view.View;

/**
 * Sends clicks on the box or its label to the button, so all of them advance the state the same
 * way.
 */
final class CheckBoxClickListener implements View.OnClickListener
{
	final ThreeStateCheckBox checkBox;
	
	CheckBoxClickListener(ThreeStateCheckBox checkBox_)
	{
		checkBox = checkBox_;
	}
	
    final public void onClick(View target_)
    {
        if (target_ == checkBox.label || target_ == checkBox)
        {
            // label or box clicked, pass the click on to the button
            checkBox.button.performClick();
        }
        else if (target_ == checkBox.button)
        {
            // click came from the button, report it to the box's listener
            if (checkBox.clickListener != null)
            {
                checkBox.clickListener.onClick(checkBox);
            }
        }
    }
}
