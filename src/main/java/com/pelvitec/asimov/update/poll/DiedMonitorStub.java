/*
 * Binder base for IDiedMonitor: asInterface returns the local object for an in-process binder or a
 * DiedMonitorProxy otherwise, and onTransact unpacks incoming parcels by code and calls the
 * abstract methods DiedMonitorBinder implements.
 */
package com.pelvitec.asimov.update.poll;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class DiedMonitorStub extends Binder implements IDiedMonitor {
	public static IDiedMonitor asInterface(IBinder binder) {
		IDiedMonitor monitor;
		if (binder == null) {
			monitor = null;
		} else {
			// This succeeds only for a binder in this process whose constructor attached an object
			// under this descriptor.
			IInterface localInterface = binder.queryLocalInterface("com.pelvitec.asimov.update.poll.IDiedMonitor");
			if ((localInterface != null) && ((localInterface instanceof IDiedMonitor)))
				monitor = (IDiedMonitor) localInterface;
			else
				monitor = new DiedMonitorProxy(binder);
		}

		return monitor;
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		boolean handled = true;
		switch (code) {
		// Unknown codes fall through to Binder.onTransact, whose result is returned.
		default:
			handled = super.onTransact(code, data, reply, flags);
			break;
		case 1:
			data.enforceInterface("com.pelvitec.asimov.update.poll.IDiedMonitor");
			int threadId = getThreadId();
			reply.writeNoException();
			reply.writeInt(threadId);
			break;

		case 2:
			data.enforceInterface("com.pelvitec.asimov.update.poll.IDiedMonitor");
			IBinder binder = data.readStrongBinder();
			setBinder(binder);
			reply.writeNoException();
			break;
		case 3:
			data.enforceInterface("com.pelvitec.asimov.update.poll.IDiedMonitor");
			boolean blocked = data.readInt() != 0;
			setBlocked(blocked);
			reply.writeNoException();
			break;
		// This answers the descriptor query, and handled stays true.
		case IBinder.INTERFACE_TRANSACTION:
			reply.writeString("com.pelvitec.asimov.update.poll.IDiedMonitor");
		}

		return handled;
	}

	public DiedMonitorStub() {
		// Registers this object under the descriptor so queryLocalInterface returns it directly,
		// without a proxy.
		attachInterface(this, "com.pelvitec.asimov.update.poll.IDiedMonitor");
	}
}
