/*
 * Builds six map points that form a hexagon around a center coordinate. HEXAGON_OFFSETS holds one
 * {latitude, longitude} factor pair per vertex, within BOUNDS_MIN and BOUNDS_MAX. offsetPoint
 * scales each pair. It shifts the center's latitude along a Mercator curve and moves its longitude
 * linearly, then wraps both back into valid ranges.
 */
package com.pelvitec.vpnui.util;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class MapGeometry {

	/**
	 * Vertices listed in order around the shape, so consecutive entries, and the last and first,
	 * are neighbors.
	 */
	private static double[][] HEXAGON_OFFSETS = {{0.25, 0.5}, {0.5, 0}, {0.25, -0.5}, {-0.25, -0.5}, {-0.5, 0}, {-0.25, 0.5}};
	private static double[] BOUNDS_MIN = {-0.5, -0.5};
	private static double[] BOUNDS_MAX = {0.5, 0.5};

	private static LatLng offsetPoint(final double[] point, final LatLng target) {
		// latitude is shifted along the Mercator projection, longitude linearly
		double latOffset = point[0] * 0.0519615228915501;
		double latRadians = Math.toRadians(target.latitude);
		double scale = Math.pow(Math.E, Math.toRadians(latOffset));
		double secant = 1.0 / Math.cos(latRadians);
		double mercator = scale * Math.abs(Math.tan(latRadians) + secant);
		// With a zero latitude factor, scale is 1 and this gives back the center's own latitude,
		// since tan plus sec of an angle equals tan(45° plus half the angle).
		double lat = Math.toDegrees(Math.atan((mercator - 1.0) / (mercator + 1.0)) * 2.0);
		// Folds latitude into −180 to 180, then mirrors anything past a pole back inside, e.g. 95
		// becomes 85.
		while (lat > 180) {
			lat = lat - 360;
		}
		while (lat < -180) {
			lat = lat + 360;
		}
		if (lat > 90) {
			lat = 180 - lat;
		} else if (lat < -90) {
			lat = -(180 + lat);
		}
		double lon = point[1] * 0.045 + target.longitude;
		// Wraps across the date line: a center at 179.99 with factor 0.5 gives 180.0125, which
		// becomes −179.9875.
		while (lon > 180) {
			lon = lon - 360;
		}
		while (lon < -180) {
			lon = lon + 360;
		}
		return new LatLng(lat, lon);
	}

	public static List<LatLng> hexagonAround(final LatLng target) {
		List<LatLng> hexagon = new ArrayList<LatLng>();
		// One point per offset, so the result always has six entries in the order of
		// HEXAGON_OFFSETS.
		for (int i = 0; i < HEXAGON_OFFSETS.length; i++) {
			LatLng point = offsetPoint(HEXAGON_OFFSETS[i], target);
			hexagon.add(point);
		}
		LatLng start = offsetPoint(HEXAGON_OFFSETS[0], target);
		return hexagon;
	}
	
}
