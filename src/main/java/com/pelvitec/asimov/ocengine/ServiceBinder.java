package com.pelvitec.asimov.ocengine;

import android.os.Binder;

/**
 * Binder that holds a direct reference to the service for clients in the same process.
 */
public final class ServiceBinder extends Binder {
    final OCVPNService service;

    public ServiceBinder(OCVPNService vpnService) {
        super();

        this.service = vpnService;
    }

    /**
     * Package-private, so only classes in this package can get the service this way.
     */
    final OCVPNService getService() {
        return this.service;
    }

}
