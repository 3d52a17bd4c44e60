/*
 * Under receiverLock, marks the VPN for dispatcherId as disconnected, then starts the OCEngine
 * unless a start is already underway.
 */
package com.pelvitec.asimov.ocengine;

final class NetworkRefreshTask implements Runnable {

    final OCEngineService service;
    
    NetworkRefreshTask(OCEngineService vpnService) {
        this.service = vpnService;
    }


    @Override
    public final void run() {
        synchronized (service.receiverLock) {
            service.setVpnConnected(service.dispatcherId, false);
            if (!service.ocEngineStarting) {
                service.startOCEngine();
            }
        }
    }
    
}
