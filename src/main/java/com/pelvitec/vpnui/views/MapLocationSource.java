/*
 * Acts as the map's location source. It runs two LocationManager subscriptions: a slow network one
 * and a GPS one started on demand. The map calls activate and deactivate. The owner calls
 * setMapVisible, and the my-location button calls startFollowing. Each of these changes a flag and
 * then re-runs updateGpsUpdates and/or updateNetworkUpdates. Those two methods either request or
 * remove updates, based on the current flag values. The two listener classes write lastLocation
 * and following back into this object.
 */
package com.pelvitec.vpnui.views;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.pelvitec.crypto.TaggedLogger;

class MapLocationSource implements LocationSource {
    static final TaggedLogger logger = TaggedLogger.getInstance(MapLocationSource.class);
    private LocationManager locationManager;
    private LocationProvider gpsProvider;
    private LocationProvider networkProvider;
    /**
     * Most recent fix from either provider. MyLocationClickListener reads it to centre the camera.
     */
    Location lastLocation;
    /**
     * Set by activate and not cleared by deactivate. Both listeners forward fixes to it only when
     * it is non-null.
     */
    LocationSource.OnLocationChangedListener changeListener;
    private boolean active = false;
    /**
     * True from a my-location click until the next GPS fix arrives.
     */
    boolean following = false;
    GoogleMap map;
    private boolean mapVisible = false;
    private LocationListener networkListener = new NetworkLocationListener(this);
    private LocationListener gpsListener = new GpsLocationListener(this);

    public MapLocationSource(Context context, GoogleMap map) {
        this.map = map;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        gpsProvider = locationManager.getProvider(LocationManager.GPS_PROVIDER);
        networkProvider = locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
        // A missing provider is only logged; the update methods skip requests for a null provider.
        if (gpsProvider == null) {
            logger.warn("Can't find GPS_PROVIDER for QoE");
        }
        if (networkProvider == null) {
            logger.warn("Can't find NETWORK_PROVIDER for QoE");
        }
        // Registering this object means the map drives activate and deactivate, typically when
        // my-location display is turned on or off.
        map.setLocationSource(this);
        map.setOnMyLocationButtonClickListener(new MyLocationClickListener(this));
    }

    final void updateGpsUpdates() {
        // GPS runs only when all three flags hold; any other combination removes the GPS listener,
        // even if it was never registered.
        if (active && following && mapVisible) {
            if (gpsProvider != null) {
                logger.info("QoE, requestLocationUpdates by GPS");
                // A minimum time of 0 ms and a minimum distance of 10 m mean a fix is delivered as
                // soon as the device has moved 10 metres.
                locationManager.requestLocationUpdates(gpsProvider.getName(), 0, 10, gpsListener);
            }
        } else {
            logger.info("QoE, removeUpdates by GPS");
            locationManager.removeUpdates(gpsListener);
        }
    }

    private void updateNetworkUpdates() {
        if (active && mapVisible) {
            if (networkProvider != null) {
                logger.info("QoE, requestLocationUpdates by network");
                // 1000 * 60 * 5 = 300000 ms, so network fixes arrive at most about every five
                // minutes, with no distance threshold. The request uses the provider-name
                // constant, and networkProvider is only checked for null.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000 * 60 * 5, 0, networkListener);
            }
        } else {
            logger.info("QoE, removeUpdates by network");
            locationManager.removeUpdates(networkListener);
        }
    }

    /**
     * The GPS listener clears following again after its first fix.
     */
    public final void startFollowing() {
        following = true;
        updateGpsUpdates();
    }

    public final void setMapVisible(boolean visible) {
        mapVisible = visible;
        updateGpsUpdates();
        updateNetworkUpdates();
    }

    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        changeListener = onLocationChangedListener;
        active = true;
        updateGpsUpdates();
        updateNetworkUpdates();
    }

    public void deactivate() {
        active = false;
        updateGpsUpdates();
        updateNetworkUpdates();
    }
}
