/*
 * Maps a latitude/longitude point to the hex centers that LatLongContext.findHexCenters returns
 * for it, on a grid spanning latitude -56 to 70 and longitude -180 to 180 with three level
 * settings of 20.
 */
package com.pelvitec.asimov.ocengine.qoe;

import com.pelvitec.hex.HexCenter;
import com.pelvitec.hex.GeoPoint;
import com.pelvitec.hex.LatLongContext;

public final class MapRegions {
	private LatLongContext grid;

	public MapRegions() {
		int[] mapLevel = { 20, 20, 20 };
		GeoPoint bl = new GeoPoint(Double.valueOf(-56.0D),
				Double.valueOf(-180.0D));
		GeoPoint tr = new GeoPoint(Double.valueOf(70.0D), Double.valueOf(180.0D));
		this.grid = new LatLongContext(bl, tr, mapLevel, "Global");
	}

	public final GeoPoint[] locate(GeoPoint loc) {
		HexCenter[] centers = this.grid.findHexCenters(loc);
		// Output order follows findHexCenters; QoeStore accepts only exactly three entries.
		GeoPoint[] centerLats = new GeoPoint[centers.length];
		for (int i = 0; i < centers.length; i++) {
			HexCenter center = centers[i];
			centerLats[i] = center.getCenter();
		}
		return centerLats;
	}
}
