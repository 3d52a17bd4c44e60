package com.pelvitec.hex;

public final class LatLng2 {
private double latitude;
private double longitude;

	public LatLng2() {
		super();
	}
	public LatLng2(Double latitude, Double longitude) {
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
