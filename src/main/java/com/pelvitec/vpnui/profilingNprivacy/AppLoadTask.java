/*
 * Loads AppListActivity's list off the UI thread. The background step fetches package infos and
 * the saved App list for the type, then merges them via access$3300. It passes Profiling lists to
 * access$3400 and builds the adapter. Failures never escape the task; they set errorMessage, which
 * onPostExecute shows as a toast after swapping the loading view for the list.
 */
package com.pelvitec.vpnui.profilingNprivacy;

import android.os.AsyncTask;
import android.os.Parcelable;
import android.view.View;
import android.widget.Toast;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;

import java.util.ArrayList;
import java.util.List;

final class AppLoadTask
		extends AsyncTask {

	final AppListActivity activity;
	/**
	 * At most one message is ever set, because every earlier failure returns at once and the
	 * isTypeActive check is the last step.
	 */
	private String errorMessage = null;

	AppLoadTask(AppListActivity applistactivity) {
		super();
		activity = applistactivity;

	}

	private Void loadAppsInBackground() {

		List listPinfo;

		try {
			listPinfo = AppListActivity.access$3600(activity);
		} catch (Exception e1) {
			AppListActivity.log.warnWithThrowable((new StringBuilder()).append("Failed to getNetworkPackageInfos ").append(activity.type).toString(), e1);
			errorMessage ="Faild to get App inof.";
			return null;
		}

		List listApps;
		try {
			AppListActivity.log.info((new StringBuilder()).append("get Apps from saving, type is ").append(activity.type).toString());
			activity.apps = ServiceApiManager.getInstance().getApps(activity.type);
		} catch (Exception e) {
			AppListActivity.log.warnWithThrowable((new StringBuilder()).append("Failed to get Apps of ").append(activity.type).toString(), e);
			errorMessage = e.getMessage() != null ? e.getMessage() : "Failed to get saved apps.";
			return null;
		}

		// A null saved list is replaced by an empty one before it is merged.
		if (activity.apps == null)
			activity.apps = new ArrayList();
		try {
			listApps = AppListActivity.access$3300(activity, listPinfo, activity.apps);
		} catch (Exception e1) {
			AppListActivity.log.warnWithThrowable((new StringBuilder()).append("Failed to getNetworkPackageInfos ").append(activity.type).toString(), e1);
			errorMessage ="Faild to get App inof.";
			return null;
		}
		if (activity.type == TYPE.Profiling)
			AppListActivity.access$3400(listApps);
		// The adapter is built on the worker thread but only attached to the list in
		// onPostExecute.
		activity.adapter = new AppListAdapter(this, activity, listApps, activity.type);
		try {
			// If this check fails, the adapter is kept and stays disabled, since enabled starts
			// false.
			activity.adapter.setEnabled(ServiceApiManager.getInstance().isTypeActive(activity.type));
		} catch (Exception exception) {
			errorMessage ="Failed to check the switch state";
		}
		return null;
	}

	@Override
	protected final Object doInBackground(Object[] aobj) {
		return loadAppsInBackground();
	}

	@Override
	protected final void onPostExecute(Object obj) {
		activity.loadingView.setVisibility(View.GONE);
		// Saving and restoring the list state around setAdapter keeps the scroll position when the
		// list is reloaded.
		Parcelable parcelable = activity.listView.onSaveInstanceState();
		// After an early failure the adapter keeps whatever value it had before, possibly null.
		activity.listView.setAdapter(activity.adapter);
		activity.listView.onRestoreInstanceState(parcelable);
		activity.listView.setVisibility(View.VISIBLE);
		if (errorMessage != null)
			Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();

	}

	@Override
	protected final void onPreExecute() {

		activity.loadingView.setVisibility(View.VISIBLE);
		activity.listView.setVisibility(View.GONE);
	}
}
