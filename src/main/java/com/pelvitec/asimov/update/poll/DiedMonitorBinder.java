/*
 * Server side of IDiedMonitor inside DiedMonitorService: calls unpacked by
 * DiedMonitorStub.onTransact store the engine binder and blocked state in the service's shared
 * fields.
 */
package com.pelvitec.asimov.update.poll;

import android.os.IBinder;
import android.os.RemoteException;

import com.pelvitec.asimov.update.logging.Logger;

final class DiedMonitorBinder extends DiedMonitorStub {
	final DiedMonitorService service;

	@Override
	public final int getThreadId() {
		return (int) Thread.currentThread().getId();
	}

	@Override
	public final void setBinder(IBinder binder) throws RemoteException {
		if (Logger.isDebugEnabled()) {
			DiedMonitorService.LOG.debug("setBinder");
		}

		service.engineStarted = true;
		service.engineBinder = binder;
		// A fresh BinderDeathHandler is linked on every call, so each registered binder gets its
		// own death notification.
		service.engineBinder.linkToDeath(new BinderDeathHandler(service), 0);
	}

	@Override
	public final void setBlocked(boolean isMobileBlocked) {
		if (Logger.isDebugEnabled()) {
			DiedMonitorService.LOG.debug("setBlock " + isMobileBlocked);
		}
		service.mobileBlocked = isMobileBlocked;
	}

	DiedMonitorBinder(DiedMonitorService service) {
		this.service = service;
	}
}
