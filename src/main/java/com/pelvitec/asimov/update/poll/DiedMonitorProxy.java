/*
 * Client-side IDiedMonitor that packs each call into Parcels and sends it over the wrapped binder,
 * using the codes DiedMonitorStub.onTransact dispatches on: 1 getThreadId, 2 setBinder, 3
 * setBlocked.
 */
package com.pelvitec.asimov.update.poll;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class DiedMonitorProxy implements IDiedMonitor {
	private IBinder remote;

	@Override
	public final int getThreadId() throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			// Must match the descriptor the stub checks with enforceInterface, or the call is
			// rejected there.
			data.writeInterfaceToken("com.pelvitec.asimov.update.poll.IDiedMonitor");
			remote.transact(1, data, reply, 0);
			// Rethrows any exception the remote side wrote into the reply, before the result is
			// read.
			reply.readException();
			int threadId = reply.readInt();
			return threadId;
		} finally {
			// Recycled in finally so both parcels return to the pool even when transact throws.
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public final void setBinder(IBinder binder) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.pelvitec.asimov.update.poll.IDiedMonitor");
			data.writeStrongBinder(binder);
			remote.transact(2, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public final void setBlocked(boolean blocked) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.pelvitec.asimov.update.poll.IDiedMonitor");

			// The boolean travels as an int, 1 or 0, which the stub reads back as readInt() != 0.
			int value;
			if (blocked)
				value = 1;
			else
				value = 0;
			data.writeInt(value);
			remote.transact(3, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public final IBinder asBinder() {
		return remote;
	}

	DiedMonitorProxy(IBinder remote) {
		this.remote = remote;
	}
}
