/*
 * Receives periodic network fixes for MapLocationSource. It forwards each fix to the map's
 * listener and records it as the last location. Unlike the GPS listener, it neither moves the
 * camera nor changes the following flag.
 */
package com.pelvitec.vpnui.views;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class NetworkLocationListener implements LocationListener {
    final MapLocationSource owner;

    NetworkLocationListener(MapLocationSource mapLocationSource) {
        owner = mapLocationSource;
    }

    public final void onLocationChanged(Location location) {
        if (owner.changeListener != null) {
            MapLocationSource.logger.info("QoE, location found by network:" + location);
            owner.changeListener.onLocationChanged(location);
        }
        owner.lastLocation = location;
    }

    public final void onStatusChanged(String s, int i, Bundle bundle) {
    }

    public final void onProviderEnabled(String s) {
    }

    public final void onProviderDisabled(String s) {
    }
}
