/*
 * Pairs a hex's center point with an area name as a value object. equals and hashCode both use the
 * center and the area, so centers with equal coordinates in different areas are not equal.
 */
package com.pelvitec.hex;

public final class HexCenter {
	/**
	 * Center at latitude and longitude zero, with area "Global".
	 */
	public static HexCenter GLOBAL = new HexCenter(new GeoPoint(Double.valueOf(0), Double.valueOf(0)),"Global");

	/**
	 * The center of a hex, specified in latitude/longitude.
	 */
	private GeoPoint center;
	private String area;

	/**
	 * @param center
	 * @param area
	 */
	public HexCenter(GeoPoint center,String area) {
		super();
		this.center = center;
		// A null area is stored as an empty string, so area is never null after construction.
		this.area = area != null ? area : "";
	}


	/**
	 * @return the center
	 */
	public final GeoPoint getCenter() {
		return center;
	}

	/**
	 * Dereferences center, so this needs a non-null center.
	 */
	public final double getLatitude() {
		return center.getLatitude();
	}

	public final double getLongitude() {
		return center.getLongitude();
	}

	@Override
	public final boolean equals(Object o) {
		if(this == o)return true;
		if(o == null || getClass() != o.getClass()) return false;

		HexCenter hexCenter = (HexCenter) o;

		if(area != null ? !area.equals(hexCenter.area) : hexCenter.area != null) return false;
		if(center != null ? !center.equals(hexCenter.center) : hexCenter.center != null) return false;

		return true;
	}

	@Override
	public final int hashCode() {
		int result = center != null ? center.hashCode() : 0;
		result = 31 * result + (area != null ? area.hashCode() : 0);
		return result;
	}

	@Override
	public final String toString() {
		return "HexCenter{" +
			   "center=" + center +
			   ", area='" + area + '\'' +
			   '}';
	}
}
