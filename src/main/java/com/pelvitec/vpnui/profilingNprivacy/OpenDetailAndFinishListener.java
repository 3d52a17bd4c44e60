/*
 * Button handler that opens the detail screen for its NewItemActivity's app and type with the
 * brought-to-front flag, then finishes that activity.
 */
package com.pelvitec.vpnui.profilingNprivacy;

import android.content.Intent;
import android.view.View;

final class OpenDetailAndFinishListener implements View.OnClickListener
{
	final NewItemActivity activity;
	
	OpenDetailAndFinishListener(NewItemActivity activity_)
	{
		activity = activity_;
	}
	
    final public void onClick(View v)
    {
        // activity.app must be set before a click, or getName is called on null.
        AppDetailActivity.start(activity, activity.app.getName(), activity.type, Integer.valueOf(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
        activity.finish();
    }
}
