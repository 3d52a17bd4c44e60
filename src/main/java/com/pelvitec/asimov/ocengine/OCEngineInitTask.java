/*
 * Performs one-time setup and starts the client. Under receiverLock, then socketLock, it builds
 * fresh install state, failover state and controller manager. It installs the configuration and,
 * when an OCD update is needed, checks the open-channel permission. A failure of either records
 * restart reason 7 and stops the service. Otherwise, under stateLock, it may set deferredStart,
 * then saves the pid and starts the client while still holding receiverLock.
 */
package com.pelvitec.asimov.ocengine;

import com.pelvitec.asimov.control.OcInstallState;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.util.OcRestartState;

final class OCEngineInitTask implements Runnable {

    final OCEngineService service;

    OCEngineInitTask(OCEngineService vpnService) {
        this.service = vpnService;
    }

    @Override
    public final void run() {
        // if started already, skip this task
        synchronized (service.receiverLock) {
            // Makes repeated runs harmless once the client has started.
            if (service.z7ClientStarted) {
                return;
            }

            synchronized (service.socketLock) {
                // Each run replaces any earlier ocController, failoverState and ocdProcess with
                // new objects.
                service.ocController = new OcInstallState();

                service.failoverState = OCEngineService.createFailoverState(service.ocController);
                service.ocdProcess = OCEngineService.createControllerManager(service.ocController);

                if (service.failoverState.installConfig()) {
                    if (service.ocController.needsOcdUpdate()) {
                        if (service.failoverState.hasOpenChannelPermission()) {
                            // Installation success
                            OCEngineService.failoverExitState = OcRestartState.exitFailoverState("2");

                            if (service.ocController.isStopPending()) {
                                // Stop the OCD and keep the installation
                                service.ocdProcess.isSupported();
                                service.ocController.setStopPending(false);
                            }
                        } else {
                            if (TaggedLogger.isErrorEnabled()) {
                                OCEngineService.log.error("Installation failed. Stopping self...");
                            }
                            OCEngine.SetOCEngineLatestRestartReason(7);
                            service.stopSelf();
                            return;
                        }
                    }

                    // START OC Engine
                    synchronized (service.stateLock) {
                        // Computed only while deferredStart is false and no OCD is running. Once
                        // true, it stays true here.
                        if (!service.deferredStart && !OcInstallState.isOcdRunning()) {
                            service.deferredStart = service.ocdProcess.hasOpenChannelPermission();
                        }
                    }
                } else {
                    if (TaggedLogger.isErrorEnabled()) {
                        OCEngineService.log.error("Configuration Installation failed. Stopping self...");
                    }
                    OCEngine.SetOCEngineLatestRestartReason(7);
                    service.stopSelf();
                    return;
                }
            }

            // Reached only when the installation succeeded. Both failure paths return before
            // savePid and startClient.
            OCEngine.savePid();

            OCEngineService.startClient(service);
        }
        return;
    }

}
