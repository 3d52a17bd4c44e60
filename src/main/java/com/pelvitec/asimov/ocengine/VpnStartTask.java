package com.pelvitec.asimov.ocengine;

/**
 * Opens the VPN tun for a dispatcher on the VPN service's handler thread.
 */
final class VpnStartTask implements Runnable {

    final OCVPNService service;
    final long dispatcherId;
    final boolean restart;

    VpnStartTask(OCVPNService vpnService, long dispatcherId, boolean restart) {
        this.service = vpnService;
        this.dispatcherId = dispatcherId;
        this.restart = restart;
    }

    @Override
    public final void run() {
        // A dispatcher id of 0 (optimization reopen) keeps the id the engine gave before.
        if (dispatcherId != 0) {
            service.dispatcherId = dispatcherId;
        }
        OCVPNService.openVpnTunEx(service, dispatcherId, restart);
    }
}
