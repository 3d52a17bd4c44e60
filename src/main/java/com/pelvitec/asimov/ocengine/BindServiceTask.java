package com.pelvitec.asimov.ocengine;

import android.content.Context;

import com.pelvitec.crypto.TaggedLogger;

final class BindServiceTask implements Runnable {

    final OCEngineService service;

    BindServiceTask(OCEngineService vpnService) {
        this.service = vpnService;
    }

    @Override
    public final void run() {
        if (TaggedLogger.isDebugEnabled()) {
            OCEngineService.log.debug("DiedMonitorConnectRunner bindService");
        }
        // BIND_AUTO_CREATE starts the monitor service if it is not running. The outcome arrives in
        // pollConnection's callbacks.
        // An implicit intent may not bind a service on Android 5 and later, so it is kept to
        // this package.
        service.diedMonitorIntent.setPackage(service.getPackageName());
        service.bindService(service.diedMonitorIntent, service.pollConnection, Context.BIND_AUTO_CREATE);
    }
    
}
