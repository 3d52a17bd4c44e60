/*
 * Holds one latitude/longitude pair with value equality, so points with equal coordinates compare
 * and hash alike.
 */
package com.pelvitec.hex;

public final class GeoPoint {
private double latitude;
private double longitude;

	public GeoPoint() {
		super();
	}
	/**
	 * Unboxes both arguments, so a null latitude or longitude throws NullPointerException.
	 */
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

	@Override
	public final boolean equals(Object o) {
		if(this == o)return true;
		if(o == null || getClass() != o.getClass()) return false;

		GeoPoint geoPoint = (GeoPoint) o;

		// Double.compare treats NaN as equal to itself and 0.0 as unequal to -0.0, which matches
		// the bit-based hash below.
		return Double.compare(latitude, geoPoint.latitude) == 0 && Double.compare(longitude, geoPoint.longitude) == 0;
	}

	@Override
	public final int hashCode() {
		long lat = Double.doubleToLongBits(latitude);
		long lng = Double.doubleToLongBits(longitude);
		// Each 64-bit pattern is folded to 32 bits by XORing its halves, then the two are combined
		// with multiplier 31.
		return 31 * (int) (lat ^ (lat >>> 32)) + (int) (lng ^ (lng >>> 32));
	}

}
