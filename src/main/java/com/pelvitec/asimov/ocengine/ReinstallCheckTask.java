/*
 * Reacts to a package reinstall under socketLock. It does nothing while MSISDN validation is
 * pending. Otherwise it reinstalls the configuration and stops the service with reason 7 on
 * failure. When an OCD update is needed it checks the permission and, under stateLock, calls the
 * process manager if a stop is pending.
 */
package com.pelvitec.asimov.ocengine;

import com.pelvitec.crypto.TaggedLogger;

final class ReinstallCheckTask implements Runnable {

    final OCEngineService service;
    
    ReinstallCheckTask(OCEngineService vpnService) {
        this.service = vpnService;
    }

    @Override
    public final void run() {
        synchronized (service.socketLock) {
            if (service.validationPending) {
                if (TaggedLogger.isInfoEnabled()) {
                    OCEngineService.log.info("Package reinstalled, but MSISDN validation, no need to restart OCD");
                }
                return;
            }
            if (TaggedLogger.isDebugEnabled()) {
                OCEngineService.log.debug("Checking for OCD reinstall, OCEngine started: " + service.ocEngineStarted);
            }
            // try to reinstall OCD if necessary
            if (service.failoverState != null && !service.failoverState.installConfig()) {
                if (TaggedLogger.isErrorEnabled()) {
                    OCEngineService.log.error("Configuration Installation failed. Stopping self...");
                }
                
                OCEngine.SetOCEngineLatestRestartReason(7);
                service.stopSelf();
                return;
            } else if (service.failoverState != null && service.ocController != null && service.ocController.needsOcdUpdate()) {
                service.failoverState.hasOpenChannelPermission();

                // stateLock is taken inside socketLock, the same order OCEngineInitTask uses, so
                // the two tasks cannot deadlock on these locks.
                synchronized (service.stateLock) {
                    // restart the OCD when a stop is pending
                    if (service.ocController.isStopPending() && service.ocdProcess != null) {
                        service.ocdProcess.isSupported();
                        service.ocdProcess.hasOpenChannelPermission();
                    }
                }
            } else if (TaggedLogger.isDebugEnabled()) {
                OCEngineService.log.debug("Checking for OCD reinstall: scheduled OCD redeploy");
            }
        }
    }
}
