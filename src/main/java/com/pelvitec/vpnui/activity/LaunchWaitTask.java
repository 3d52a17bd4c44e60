/*
 * Background task that waits until the service reports a connection. On the UI thread it then
 * starts the service intent and moves the launcher to the next activity.
 */
package com.pelvitec.vpnui.activity;

import android.content.Intent;
import android.os.AsyncTask;

import com.pelvitec.app.ServiceApiManager;

final class LaunchWaitTask extends AsyncTask {
	final OCLauncherActivity activity;

	LaunchWaitTask(OCLauncherActivity launcher) {
		super();
		activity = launcher;
	}

	
	
	private Void waitForConnection() {

		OCLauncherActivity.LOG.debug("doInBackground()");
		try {
			// poll until the service is connected
			while (!ServiceApiManager.getInstance().isConnected()) {
				Thread.sleep(100L);
			}
		} catch (Exception ex) {
			OCLauncherActivity.LOG.warnWithThrowable("isConnected exception", ex);
		}
		return null;
	}
	
	@Override
	protected final Object doInBackground(Object[] params) {
		return waitForConnection();
	}

	@Override
	protected final void onPostExecute(Object result) {
		OCLauncherActivity.LOG.debug("onPostExecute()");
		try {
			// setPackage limits the intent to this app. A failure to start the service is ignored
			// so moveToNextActivity still runs.
			Intent i = new Intent("com.pelvitec.asimov.ocengine.FAKESERVICE").setPackage(activity.getPackageName());
			activity.startService(i);
		} catch (Exception ex) {

		}
		OCLauncherActivity.moveToNextActivity(activity);
	}
}
