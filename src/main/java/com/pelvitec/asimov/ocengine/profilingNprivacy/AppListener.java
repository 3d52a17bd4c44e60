package com.pelvitec.asimov.ocengine.profilingNprivacy;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder callback that AppMgr.setApp calls after it saves an App.
 */
public interface AppListener extends IInterface {

	public void onAppChanged(App app) throws RemoteException;
}
