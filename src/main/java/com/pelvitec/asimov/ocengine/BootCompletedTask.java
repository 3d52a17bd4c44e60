package com.pelvitec.asimov.ocengine;

import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.telemetry.LifecycleEvent;
import com.pelvitec.telemetry.ReportCategory;

final class BootCompletedTask implements Runnable {

    final OCEngineService service;

    BootCompletedTask(OCEngineService vpnService) {
        this.service = vpnService;
    }

    @Override
    public final void run() {
        // record boot completed time, if OCEngine already started, report immediately
        // if OCEngine is still starting, store the current time
        synchronized (service.receiverLock) {
            if (service.ocEngineStarted) {
                // Report this boot trigger
                OCEngine.reportZ7ServiceLog(System.currentTimeMillis(), 
                        ReportCategory.OS.getCode(), 
                        LifecycleEvent.BOOTED.getCode(), 
                        null, 
                        null);
            } else {
                // z7ServiceLogId holds the boot time until the engine starts. A second boot before
                // then overwrites it, so only the latest boot is kept.
                service.z7ServiceLogId = System.currentTimeMillis();
                if (TaggedLogger.isTraceEnabled()) {
                    OCEngineService.log.trace("BOOT_COMPLETED but OCEngine doesn`t started yet. Will report after initialization");
                }
            } 
        } 
    }
    
}
