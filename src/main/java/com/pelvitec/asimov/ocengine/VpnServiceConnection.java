/*
 * Keeps service.vpnService pointing at the local VPN service while it is bound, and starts
 * VPN-disabled failover when the binding is lost.
 */
package com.pelvitec.asimov.ocengine;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class VpnServiceConnection implements ServiceConnection {

    final OCEngineService service;
    
    VpnServiceConnection(OCEngineService vpnService) {
        this.service = vpnService;
    }

    @Override
	public final void onServiceConnected(ComponentName className,
			IBinder localBinder) {
		// The cast succeeds only for a ServiceBinder from a same-process binding. Any other binder
		// throws ClassCastException.
		service.vpnService = ((ServiceBinder) localBinder).getService();
		OCEngineService.log.debug("Connected to OCVPNService");
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		service.vpnService = null;
		OCEngineService.log.debug("Disconnected to OCVPNService, start failover");
		// The reference is cleared before failover starts for the service's dispatcherId.
		OCEngine.startVPNDisabledFailover(service.dispatcherId);
	}
	
}
