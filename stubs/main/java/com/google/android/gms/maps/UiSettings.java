// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings: the gesture switches of the plain map view.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean scrollGestures = true;
    boolean zoomControls = true;
    boolean compass = true;
    boolean rotateGestures = true;

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }
}
