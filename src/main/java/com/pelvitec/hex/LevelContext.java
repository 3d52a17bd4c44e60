/*
 * Holds one level's grid dimensions and maps a point to the center of the hex that contains it.
 * LatLongContext creates each level with its column count and then sets rowCount, colCount,
 * hexHorDegree and hexVerDegree, which findHexCenter needs before it is called. Vertical distances
 * are worked in mercator degrees from the given lower-left corner and converted back to latitude
 * at the end.
 */
package com.pelvitec.hex;

public final class LevelContext {
	// -----------------------------------------------------------------------------------------------------------------
	// Members
	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * The number of rows in this level's grid.
	 */
	int rowCount;

	/**
	 * The numbert of columns in this level's grid.
	 */
	int colCount;

	/**
	 * Hex right edge - to - right edge.
	 */
	double hexHorDegree;

	/**
	 * Hex top point to top point.
	 */
	double hexVerDegree;

	/**
	 * The product of the subdivision factors up to this level, so factors 4 and 3 give 4 and then
	 * 12; LatLongContext copies it into colCount.
	 */
	int levelColumnCount;

	// -----------------------------------------------------------------------------------------------------------------
	// Construction
	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Constructor. Assigns the column count only; the grid dimensions are assigned by LatLongContext.
	 */
	public LevelContext(int levelColumnCount) {

		this.levelColumnCount = levelColumnCount;

	}

	public final HexCenter findHexCenter(GeoPoint lowerLeftBound, GeoPoint latLng, String hex) {
		double latHeight = LatLongContext.mercatorSpan(latLng.getLatitude(), lowerLeftBound.getLatitude());
		double longWidth = LatLongContext.longitudeSpan(latLng.getLongitude(), lowerLeftBound.getLongitude());

		// Counts quarter-hex-height bands above the lower-left latitude; every three bands make
		// one step of hColumnIndex, and the third band of each three is where the slope test below
		// may move the index up.
		int nGridV = (int) Math.ceil(latHeight * 4 / hexVerDegree);
		boolean bColumnIndexCompensated = false;

		int hColumnIndex = (nGridV + 2) / 3;
		int hRowIndex = (int) Math.ceil(longWidth / hexHorDegree);
		// dX is the offset inside the current band and dY the offset inside the horizontal cell;
		// past half a cell, dY is mirrored and the flag records which half the point was in.
		double dX = latHeight - (nGridV - 1) * hexVerDegree / 4;
		double dY = longWidth - (hRowIndex - 1) * hexHorDegree;
		if (dY > hexHorDegree / 2) {
			bColumnIndexCompensated = true;
			dY = hexHorDegree - dY;
		}

		// Example with hexVerDegree 4 and hexHorDegree 2 at offsets 2.5 up and 3.4 east: nGridV 3,
		// index 1, hRowIndex 2, dX 0.5, dY mirrored to 0.6, and 0.5/0.6 exceeds sqrt(3)/3, so the
		// index becomes 2. The dY check avoids dividing by zero.
		if (nGridV % 3 == 0 && dY != 0) {
			if (dX / dY > Math.sqrt(3) / 3) hColumnIndex++;
		}

		double centerLong;
		// Even indexes are shifted half a hex east or west, depending on the flag; odd ones sit
		// mid-cell. In the example, (4 - 1 + 1) * 2 / 2 puts the center 4 degrees east.
		if (hColumnIndex % 2 == 0) {
			centerLong = LatLongContext.wrapLongitude((hRowIndex * 2 - 1 + (bColumnIndexCompensated ? 1 : -1)) * hexHorDegree / 2, lowerLeftBound.getLongitude());
		} else {
			centerLong = LatLongContext.wrapLongitude((hRowIndex * 2 - 1) * hexHorDegree / 2, lowerLeftBound.getLongitude());
		}

		// The center lies (3 * index - 2) / 4 hex heights above the lower-left latitude in
		// mercator degrees; for index 2 that is 4 * 4 / 4 = 4.
		GeoPoint center = new GeoPoint(LatLongContext.inverseMercator(hexVerDegree * (hColumnIndex * 3 - 2) / 4, lowerLeftBound.getLatitude()), centerLong);
		HexCenter hexCenter = new HexCenter(center, hex);

		return hexCenter;
	}

	@Override
	public final String toString() {
		return "LevelContext [levelColumnCount=" + levelColumnCount + ", rowCount=" + rowCount + ", colCount=" + colCount + ", hexHorDegree=" + hexHorDegree + ", hexVerDegree=" + hexVerDegree + "]";
	}

}
