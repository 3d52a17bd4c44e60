package com.pelvitec.asimov.ocengine;

/**
 * Closes the VPN tun on the VPN service's handler thread.
 */
final class VpnToggleTask implements Runnable {

    final OCVPNService service;
    final int reason;
    final boolean shutdown;

    VpnToggleTask(OCVPNService vpnService, int reason, boolean shutdown) {
        this.service = vpnService;
        this.reason = reason;
        this.shutdown = shutdown;
    }

    @Override
    public final void run() {
        service.closeVpnTun(reason, shutdown);
    }
}
