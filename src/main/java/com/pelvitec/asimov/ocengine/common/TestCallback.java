/*
 * Binder interface through which a remote side reports an integer code or a TestResponse; both
 * calls may throw RemoteException.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.IInterface;
import android.os.RemoteException;

public interface TestCallback
    extends IInterface {

    public abstract void reportCode(int code) throws RemoteException;

    public abstract void reportResponse(TestResponse response) throws RemoteException;
}
