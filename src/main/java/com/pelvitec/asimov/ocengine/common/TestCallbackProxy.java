/*
 * Client-side Binder proxy for TestCallback. Each call writes the interface token and its
 * arguments into a request Parcel, sends it through transact on the held IBinder, and rethrows any
 * exception the remote side wrote to the reply. Codes 1 (reportResponse) and 2 (reportCode) must
 * match what TestCallbackStub.onTransact dispatches on.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class TestCallbackProxy implements TestCallback {

    private IBinder mRemote;

    TestCallbackProxy(IBinder ibinder) {
        mRemote = ibinder;
    }

    public final IBinder asBinder() {
        return mRemote;
    }

    public final void reportCode(int i) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("com.pelvitec.asimov.ocengine.common.TestCallback");
            parcel.writeInt(i);
            // Flag 0 makes transact wait for the reply, so readException can surface a remote
            // failure; the finally block recycles both parcels even when that throws.
            mRemote.transact(2, parcel, parcel1, 0);
            parcel1.readException();
        } finally {
            parcel1.recycle();
            parcel.recycle();
        }
    }

    public final void reportResponse(TestResponse testresponse) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("com.pelvitec.asimov.ocengine.common.TestCallback");
            // A leading int 0 marks a null response and 1 a present one, matching the stub's
            // readInt check.
            if (testresponse == null)
                parcel.writeInt(0);
            else {
                parcel.writeInt(1);
                testresponse.writeToParcel(parcel, 0);
            }
            mRemote.transact(1, parcel, parcel1, 0);
            parcel1.readException();
        } finally {
            parcel1.recycle();
            parcel.recycle();
        }
    }
}
