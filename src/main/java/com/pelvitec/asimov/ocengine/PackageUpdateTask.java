/*
 * Forwards one package change first to the native engine's package data and then to
 * PackageMonitor, for the package name and uid given.
 */
package com.pelvitec.asimov.ocengine;

import com.pelvitec.client.core.appcache.PackageMonitor;
import com.pelvitec.telemetry.PackageChange;

final class PackageUpdateTask implements Runnable {
    
    final OCEngineService service;
    final PackageChange packageInfo;
    final String packageName;
    /**
     * Boxed, so it can carry null. It is passed unchanged to the native update.
     */
    final Integer uid;
    
    PackageUpdateTask(OCEngineService vpnService, PackageChange packageInfo, String params, Integer uid) {
        this.service = vpnService;
        this.packageInfo = packageInfo;
        this.packageName = params;
        this.uid = uid;
    }

    @Override
    public final void run() {
        OCEngine.updatePackageManagerData(packageInfo, packageName, uid);
        PackageMonitor.getInstance().onPackageEvent(packageInfo, packageName);
    }
    
}
