/*
 * Three-call contract implemented by DiedMonitorStub and DiedMonitorProxy; each call may fail with
 * RemoteException across processes.
 */
package com.pelvitec.asimov.update.poll;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public abstract interface IDiedMonitor extends IInterface {
	public abstract int getThreadId() throws RemoteException;

	public abstract void setBinder(IBinder binder) throws RemoteException;

	public abstract void setBlocked(boolean blocked) throws RemoteException;
}
