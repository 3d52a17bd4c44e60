package com.pelvitec.db;

/**
 * Location of a QoE sample (a hex centre). The constructor takes longitude first, as QoeStore
 * passes it; QoeTable stores it as "latitude,longitude" text, which TrafficDbQueries parses back.
 */
public final class HexCenterLocation {
	public double longitude;
	public double latitude;

	public HexCenterLocation(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	@Override
	public final String toString() {
		return "longitude:" + this.longitude + ",latitude:" + this.latitude;
	}
}
