/*
 * Ends MSISDN failover under receiverLock. If the stop message cannot be sent, it records restart
 * reason 7 and stops the service. Otherwise it starts the OCEngine unless a start is already in
 * progress.
 */
package com.pelvitec.asimov.ocengine;

import com.pelvitec.crypto.TaggedLogger;

final class MsisdnFailoverTask implements Runnable {
    final OCEngineService service;
    
    MsisdnFailoverTask(OCEngineService vpnService) {
        this.service = vpnService;
    }
    
    @Override
    public final void run() {
        synchronized (service.receiverLock) {
            if (!service.sendStopMessage()) {
                if (TaggedLogger.isInfoEnabled()) {
                    OCEngineService.log.info("Fail to ending MSISDN Failover. Stopping self...");
                }
                OCEngine.SetOCEngineLatestRestartReason(7);
                service.stopSelf();
            } else {
                // The ocEngineStarting check keeps a second start from beginning while one is
                // already underway.
                if (!service.ocEngineStarting) {
                    service.startOCEngine();
                }
            }
        }
    }

}
