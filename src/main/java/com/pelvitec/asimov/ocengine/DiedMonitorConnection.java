/*
 * Tracks the binding to the died-monitor service. On connect it stores the remote interface, hands
 * it the service's own binder, and then attaches the shared DataBlocker so block verdicts can take
 * effect. On disconnect it clears the interface and removes queued engine-handler messages for
 * updateCallback.
 */
package com.pelvitec.asimov.ocengine;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.pelvitec.asimov.update.poll.DiedMonitorStub;
import com.pelvitec.crypto.TaggedLogger;

final class DiedMonitorConnection implements ServiceConnection {

    final OCEngineService service;

    DiedMonitorConnection(OCEngineService aThis) {
        this.service = aThis;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder iBinder) {
        if (TaggedLogger.isDebugEnabled()) {
            OCEngineService.log.debug("DiedMonitor Connected to:" + name);
        }

        service.pollService = DiedMonitorStub.asInterface(iBinder);
        
        // A RemoteException is only printed. The DataBlocker is attached anyway.
        try {
            service.pollService.setBinder(service.binder);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        
        // This is where DataBlocker first receives a non-null service, so earlier block requests
        // had no effect.
        DataBlocker.getInstance().attach(service);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        if (TaggedLogger.isDebugEnabled()) {
            OCEngineService.log.debug("DiedMonitor onServiceDisconnected");
        }
        service.pollService = null;
        service.engineHandler.removeMessages(service.updateCallback);
    }

}
