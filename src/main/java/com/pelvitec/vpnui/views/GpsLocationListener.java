/*
 * Receives GPS fixes for MapLocationSource. Each fix is passed on to the map's listener and the
 * camera moves to it. GPS updates then stop until following is turned on again.
 */
package com.pelvitec.vpnui.views;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

final class GpsLocationListener implements LocationListener {
    final MapLocationSource owner;

    GpsLocationListener(MapLocationSource mapLocationSource) {
        owner = mapLocationSource;
    }

    public final void onLocationChanged(Location location) {
        if (owner.changeListener != null) {
            MapLocationSource.logger.info("QoE, location found by GPS:" + location);
            owner.changeListener.onLocationChanged(location);
            // Clearing following makes updateGpsUpdates take its removeUpdates branch, so a GPS
            // request yields one fix per startFollowing call.
            owner.following = false;
            owner.updateGpsUpdates();
            CameraUpdate camera = CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
            owner.map.moveCamera(camera);
        }
        // The fix is stored even when no map listener is set, so the my-location button can still
        // centre on it.
        owner.lastLocation = location;
    }

    public final void onStatusChanged(String s, int i, Bundle bundle) {
    }

    public final void onProviderEnabled(String s) {
    }

    public final void onProviderDisabled(String s) {
    }
}
