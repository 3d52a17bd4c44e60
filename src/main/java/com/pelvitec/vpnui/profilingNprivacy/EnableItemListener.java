/*
 * Dialog button handler that looks up an App through NewItemActivity.loadApp for the context, type
 * and item fixed at construction, and applies State.Enabled to it with
 * NewItemActivity.applyNewState. The dialog is closed after every click.
 */
package com.pelvitec.vpnui.profilingNprivacy;

import android.content.Context;
import android.content.DialogInterface;

import com.pelvitec.asimov.ocengine.profilingNprivacy.App;
import com.pelvitec.asimov.ocengine.profilingNprivacy.NewItem;
import com.pelvitec.asimov.ocengine.profilingNprivacy.State;
import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;

final class EnableItemListener implements DialogInterface.OnClickListener
{
	final Context context;
	final TYPE type;
	final NewItem item;

	EnableItemListener(Context context_, TYPE type_, NewItem item_)
	{
		context = context_;
		type = type_;
		item = item_;
	}
	
	final public void onClick(DialogInterface dialog, int which)
	{
		App app = NewItemActivity.loadApp(context, type, item);
		// When loadApp returns null no state is applied, but the dialog is still dismissed below.
		if (app != null)
		{
			NewItemActivity.applyNewState(State.Enabled, type, item, app);
		}
        dialog.dismiss();
	}
}
