/*
 * Handles the map's my-location button. It centres on the last known fix, if there is one, and
 * starts GPS following so the next fix recentres the camera.
 */
package com.pelvitec.vpnui.views;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

final class MyLocationClickListener implements GoogleMap.OnMyLocationButtonClickListener {
    final MapLocationSource owner;

    MyLocationClickListener(MapLocationSource mapLocationSource) {
        owner = mapLocationSource;
    }

    public final boolean onMyLocationButtonClick() {
        if (owner.lastLocation != null) {
            CameraUpdate camera = CameraUpdateFactory.newLatLng(new LatLng(owner.lastLocation.getLatitude(), owner.lastLocation.getLongitude()));
            owner.map.moveCamera(camera);
        }
        owner.startFollowing();
        // Returning true tells the map the click was handled, so its default camera move is
        // skipped.
        return true;
    }
}
