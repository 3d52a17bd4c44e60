// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap: a plain view (no tiles) that draws the polygons added, in
// Web Mercator projection around the camera target, with a dot at the location given by the LocationSource; taps report the LatLng.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    private final UiSettings uiSettings = new UiSettings();
    private final List<PolygonOptions> polygons = new ArrayList<PolygonOptions>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private boolean myLocationEnabled;
    private LocationSource locationSource;
    private Location myLocation;
    private OnMapClickListener mapClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    View view;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        if (locationSource != null) {
            if (enabled) {
                locationSource.activate(new LocationSource.OnLocationChangedListener() {
                    public void onLocationChanged(Location location) {
                        myLocation = location;
                        redraw();
                    }
                });
            } else {
                locationSource.deactivate();
            }
        }
    }

    public void setLocationSource(LocationSource source) {
        if (locationSource != null && myLocationEnabled) {
            locationSource.deactivate();
            myLocationEnabled = false;
            locationSource = source;
            setMyLocationEnabled(true);
        } else {
            locationSource = source;
        }
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (update.zoom != null) {
            zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        }
        redraw();
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public void clear() {
        polygons.clear();
        redraw();
    }

    public void addPolygon(PolygonOptions options) {
        polygons.add(options);
        redraw();
    }

    private void redraw() {
        if (view != null) {
            view.postInvalidate();
        }
    }

    private double worldSize(View v) {
        return 256.0 * v.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private float screenX(View v, double longitude) {
        return (float) ((mercatorX(longitude) - mercatorX(target.longitude)) * worldSize(v) + v.getWidth() / 2.0);
    }

    private float screenY(View v, double latitude) {
        return (float) ((mercatorY(latitude) - mercatorY(target.latitude)) * worldSize(v) + v.getHeight() / 2.0);
    }

    private LatLng toLatLng(View v, float x, float y) {
        double mx = mercatorX(target.longitude) + (x - v.getWidth() / 2.0) / worldSize(v);
        double my = mercatorY(target.latitude) + (y - v.getHeight() / 2.0) / worldSize(v);
        double longitude = mx * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new LatLng(latitude, longitude);
    }

    View createView(Context context) {
        view = new MapView(context);
        return view;
    }

    private final class MapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float downX;
        private float downY;
        private float lastX;
        private float lastY;

        MapView(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(229, 227, 223));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (PolygonOptions polygon : polygons) {
                List<LatLng> points = polygon.getPoints();
                if (points.isEmpty()) {
                    continue;
                }
                Path path = new Path();
                for (int i = 0; i < points.size(); i++) {
                    float x = screenX(this, points.get(i).longitude);
                    float y = screenY(this, points.get(i).latitude);
                    if (i == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }
                path.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(polygon.getFillColor());
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(polygon.getStrokeWidth());
                paint.setColor(polygon.getStrokeColor());
                canvas.drawPath(path, paint);
            }
            if (myLocationEnabled && myLocation != null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(66, 133, 244));
                canvas.drawCircle(screenX(this, myLocation.getLongitude()), screenY(this, myLocation.getLatitude()),
                        8 * getResources().getDisplayMetrics().density, paint);
            }
            if (myLocationEnabled) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                paint.setColor(Color.DKGRAY);
                canvas.drawCircle(getWidth() - buttonRadius() * 2, buttonRadius() * 2, buttonRadius(), paint);
            }
        }

        private float buttonRadius() {
            return 16 * getResources().getDisplayMetrics().density;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (uiSettings.scrollGestures) {
                    target = toLatLng(this, getWidth() / 2f - (event.getX() - lastX), getHeight() / 2f - (event.getY() - lastY));
                    invalidate();
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float slop = 10 * getResources().getDisplayMetrics().density;
                if (Math.abs(event.getX() - downX) < slop && Math.abs(event.getY() - downY) < slop) {
                    float bx = getWidth() - buttonRadius() * 2;
                    float by = buttonRadius() * 2;
                    if (myLocationEnabled && Math.hypot(event.getX() - bx, event.getY() - by) <= buttonRadius()) {
                        boolean consumed = myLocationButtonClickListener != null
                                && myLocationButtonClickListener.onMyLocationButtonClick();
                        if (!consumed && myLocation != null) {
                            moveCamera(CameraUpdateFactory.newLatLng(new LatLng(myLocation.getLatitude(), myLocation.getLongitude())));
                        }
                    } else if (mapClickListener != null) {
                        mapClickListener.onMapClick(toLatLng(this, event.getX(), event.getY()));
                    }
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
            }
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
