package com.pelvitec.hex;

public final class GeoPoint {
private double latitude;
private double longitude;

	public GeoPoint() {
		super();
	}
	public GeoPoint(Double latitude, Double longitude) {
		super();
		this.latitude = latitude;
		this.longitude = longitude;
	}
	/**
	 * @return the latitude
	 */
	public final Double getLatitude() {
		return latitude;
	}

	/**
	 * @return the longitude
	 */
	public final Double getLongitude() {
		return longitude;
	}

}
