/*
 * Binder callback from the engine that ignores changes to other apps. When the changed app's name
 * equals the activity's packageName, it posts an AppDetailRefreshRunnable to the UI thread.
 */
package com.pelvitec.vpnui.profilingNprivacy;

import com.pelvitec.asimov.ocengine.profilingNprivacy.App;
import com.pelvitec.asimov.ocengine.profilingNprivacy.AppListener;

final class AppDetailChangeListener extends AppListener.Stub
{
	final AppDetailActivity activity;

	AppDetailChangeListener(AppDetailActivity appdetailactivity)
	{
		activity = appdetailactivity;
	}

	@Override
	public final void onAppChanged(App app)
	{
		AppDetailActivity.log.info("App Change even reveived:" + app.getName());
		if (activity.packageName.equals(app.getName()))
			activity.runOnUiThread(new AppDetailRefreshRunnable(this));
	}
}
