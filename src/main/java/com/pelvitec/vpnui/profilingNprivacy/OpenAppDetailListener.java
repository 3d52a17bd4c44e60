/*
 * Dialog button handler that looks up an App for the stored context, type and item and opens its
 * detail screen with AppDetailActivity.start, passing the app's name, the type and the new-task
 * and brought-to-front intent flags. The dialog is dismissed on both paths.
 */
package com.pelvitec.vpnui.profilingNprivacy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.pelvitec.asimov.ocengine.profilingNprivacy.App;
import com.pelvitec.asimov.ocengine.profilingNprivacy.NewItem;
import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;

final class OpenAppDetailListener implements DialogInterface.OnClickListener
{
	final Context context;
	final TYPE type;
	final NewItem item;
	
	OpenAppDetailListener(Context context_, TYPE type_, NewItem item_)
	{
		context = context_;
		type = type_;
		item = item_;
	}
	
	final public void onClick(DialogInterface dialog, int which)
    {
    	App app = NewItemActivity.loadApp(context, type, item);
    	// With no App there is nothing to open, so it only closes the dialog.
    	if (app == null)
    	{
    		dialog.dismiss();
    		return;
    	}
    	
    	AppDetailActivity.start(context, app.getName(), type, Integer.valueOf(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
        dialog.dismiss();
    }
}
