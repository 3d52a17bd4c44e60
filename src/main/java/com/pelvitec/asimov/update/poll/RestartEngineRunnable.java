/*
 * Posted by BinderDeathHandler two seconds after the engine binder dies. It broadcasts the
 * OC_ENGINE action to this app's own package, unless a setBinder call has set engineStarted again
 * in the meantime.
 */
package com.pelvitec.asimov.update.poll;

import android.content.Intent;

import com.pelvitec.asimov.update.logging.Logger;

final class RestartEngineRunnable implements Runnable {
	final DiedMonitorService service;

	RestartEngineRunnable(DiedMonitorService service) {
		super();
		this.service = service;
	}

	@Override
	public final void run() {
		if (Logger.isDebugEnabled()) {
			DiedMonitorService.LOG.debug("restart ocengineservice mOCEngineStarted:" + service.engineStarted + " mRestartCounter " + service.restartCounter);
		}

		if (!service.engineStarted) {
			Intent startOCEngineIntent = new Intent("android.intent.action.OC_ENGINE").setPackage(service.getPackageName());
			service.getApplicationContext().sendBroadcast(startOCEngineIntent);
		}
	}
}
