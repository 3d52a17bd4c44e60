/*
 * Receiving side of TestCallback: subclasses implement the two report methods, and onTransact
 * turns incoming Binder transactions into calls on them. asInterface hands callers either an
 * object the binder returns from queryLocalInterface for the TestCallback descriptor or a
 * TestCallbackProxy that sends calls through transact.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class TestCallbackStub extends Binder implements TestCallback {

    public static TestCallback asInterface(IBinder ibinder) {
        if (ibinder == null)
            return null;
        IInterface iinterface = ibinder
                .queryLocalInterface("com.pelvitec.asimov.ocengine.common.TestCallback");
        // The local object is used only when it really implements TestCallback; any other binder
        // gets wrapped in a proxy.
        if (iinterface != null && (iinterface instanceof TestCallback))
            return (TestCallback) iinterface;
        else
            return new TestCallbackProxy(ibinder);
    }

    @Override
    public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j) throws RemoteException {
        TestResponse testresponse;
        switch (i) {
            // Answers the descriptor query by writing the interface name into the reply.
            case IBinder.INTERFACE_TRANSACTION:
                parcel1.writeString("com.pelvitec.asimov.ocengine.common.TestCallback");
                return true;
            case 1:
                parcel.enforceInterface("com.pelvitec.asimov.ocengine.common.TestCallback");
                // A nonzero int precedes a parceled TestResponse, and zero means the caller sent
                // null, mirroring TestCallbackProxy.reportResponse.
                if (parcel.readInt() != 0)
                    testresponse = TestResponse.CREATOR.createFromParcel(parcel);
                else
                    testresponse = null;
                reportResponse(testresponse);
                parcel1.writeNoException();
                return true;
            case 2:
                parcel.enforceInterface("com.pelvitec.asimov.ocengine.common.TestCallback");
                reportCode(parcel.readInt());
                parcel1.writeNoException();
                return true;
        }
        // Codes other than 1, 2 and the descriptor query fall through to Binder's default
        // handling.
        return super.onTransact(i, parcel, parcel1, j);
    }

}
