/*
 * App list adapter for AppListActivity. A checkbox change redraws the list and saves the app
 * through the service; a row click opens AppDetailActivity for that app and type.
 */
package com.pelvitec.vpnui.profilingNprivacy;

import android.app.Activity;
import android.widget.Toast;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;

import java.util.List;

final class AppListAdapter
		extends AppItemAdapter {
	final AppLoadTask task;

	AppListAdapter(AppLoadTask appload, Activity activity, List list, TYPE type) {
		super(activity, list, type);
		task = appload;
	}

	@Override
	protected final void onItemStateChanged(AppItem appinfo) {

		// The redraw comes before the save, so the list shows the new state even if applyApp then
		// fails. The failure is only logged and its message shown in a toast.
		task.activity.listView.invalidateViews();
		try {
			ServiceApiManager.getInstance().applyApp(task.activity.type, appinfo.app);
		} catch (Exception exception) {
			AppListActivity.log.warnWithThrowable((new StringBuilder()).append("Failed to set App state ").append(task.activity.type).toString(), exception);
			Toast.makeText(task.activity, exception.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected final void onItemDetailRequested(AppItem appinfo) {
		AppDetailActivity.start(task.activity, appinfo.app.getName(), task.activity.type, null);
	}
}
