package com.pelvitec.asimov.ocengine.b;

import com.pelvitec.hex.HexCenter;
import com.pelvitec.hex.LatLng2;
import com.pelvitec.hex.LatLongContext;

public final class MapRegions {
	/**
	 * Three grid levels, each using the value 20. The grid spans latitude -56 to 70 and longitude
	 * -180 to 180.
	 */
	private LatLongContext grid;

	public MapRegions() {
		int[] mapLevel = { 20, 20, 20 };
		LatLng2 bl = new LatLng2(Double.valueOf(-56.0D),
				Double.valueOf(-180.0D));
		LatLng2 tr = new LatLng2(Double.valueOf(70.0D), Double.valueOf(180.0D));
		this.grid = new LatLongContext(bl, tr, mapLevel, "Global");
	}

	/**
	 * Returns the center of each hex findHexCenters reports, in the same order.
	 */
	public final LatLng2[] locate(LatLng2 loc) {
		HexCenter[] centers = this.grid.findHexCenters(loc);
		LatLng2[] centerLats = new LatLng2[centers.length];
		for (int i = 0; i < centers.length; i++) {
			HexCenter center = centers[i];
			centerLats[i] = center.getCenter();
		}
		return centerLats;
	}
}
