/*
 * Handles the death of the engine binder registered through setBinder. If the service's
 * mobileBlocked flag is set, it first turns mobile data back on by reflection. It then clears
 * engineStarted and posts restartRunnable on the service handler for two seconds later, working
 * only through fields shared with DiedMonitorBinder and RestartEngineRunnable.
 */
package com.pelvitec.asimov.update.poll;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.pelvitec.asimov.update.logging.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class BinderDeathHandler implements IBinder.DeathRecipient {
	final DiedMonitorService service;

	@Override
	public final void binderDied() {
		if (Logger.isDebugEnabled()) {
			DiedMonitorService.LOG.debug("client has died");
		}

		// This runs only when the last setBlocked call passed true; otherwise the data setting is
		// left untouched.
		if (service.mobileBlocked) {
			if (Logger.isWarnEnabled()) {
				DiedMonitorService.LOG.warn("binderDied isMobileBlocked , try system unblock");
			}

			ConnectivityManager connectivityManager = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
			try {
				// re-enable mobile data through the hidden ConnectivityManager API
				Class<ConnectivityManager> managerClass = ConnectivityManager.class;
				Class[] parameterTypes = new Class[1];
				parameterTypes[0] = Boolean.TYPE;
				Method setMobileDataEnabled = managerClass.getMethod("setMobileDataEnabled", parameterTypes);
				setMobileDataEnabled.setAccessible(true);
				Object[] args = new Object[1];
				args[0] = Boolean.valueOf(true);
				setMobileDataEnabled.invoke(connectivityManager, args);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		// This is cleared before posting because RestartEngineRunnable checks it, and a setBinder
		// call within the 2000 ms delay cancels the restart broadcast.
		service.engineStarted = false;
		service.handler.postDelayed(service.restartRunnable, 2000L);
	}

	BinderDeathHandler(DiedMonitorService service) {
		this.service = service;
	}
}
