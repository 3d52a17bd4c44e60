package com.pelvitec.hex;

import com.pelvitec.crypto.TaggedLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * A <code>LatLongContext</code> represents an overall relationship between bounded latitude and longitude values and ordered,
 * continuous-resolution, nested groups of hexes that divide that space.
 */

public class LatLongContext {

    private static final TaggedLogger LOG = TaggedLogger.getInstance(LatLongContext.class);


    /**
     * Inverse of {@link #mercatorSpan}: the latitude that is <tt>y</tt> mercator degrees north (or south if negative) of
     * <tt>latitude</tt>.
     */
    public static double inverseMercator(double y, double latitude) {
        double start = Math.toRadians(latitude);

        double mercator = Math.pow(2.718281828459045, Math.toRadians(y));

        // convert to Mercator, translate to user-specified degree
        double sec = 1 / Math.cos(start);
        double tan = Math.tan(start);
        double d = mercator * Math.abs(sec + tan);
        // convert Mercator position to latitude

        double lat = Math.toDegrees(2 * Math.atan((d - 1) / (d + 1)));

        while (lat > 180) lat -= 360;
        while (lat < -180) lat += 360;

        // fold back into the -90..90 latitude range
        if (lat > 90) lat = 180 - lat;
        else if (lat < -90) lat = -(180 + lat);

        return lat;
    }

    /**
     * Returns the change in mercator latitude between <tt>lat1</tt> and <tt>lat2</tt> (both specified in latitude).
     */
    public static double mercatorSpan(double lat1, double lat2) {
        double start1 = Math.toRadians(lat1);
        double start2 = Math.toRadians(lat2);

        double sec1 = 1 / Math.cos(start1);
        double sec2 = 1 / Math.cos(start2);

        double s1 = Math.log(Math.abs(Math.tan(start1) + sec1));
        double s2 = Math.log(Math.abs(Math.tan(start2) + sec2));
        return Math.toDegrees(s1 - s2);
    }

    /**
     * Returns the change in longitude between <tt>long1</tt> and <tt>long2</tt>.
     */
    public static double longitudeSpan(double long1, double long2) {
        double diff = long1 - long2;
        if (diff < 0) diff += 360.0;
        return diff;
    }

    /**
     * Adds <tt>offset</tt> to a longitude and wraps the result into the -180..180 range.
     */
    public static double wrapLongitude(double offset, double long1) {
        double result = 0.0;

        for (result = long1 + offset; result > 180; result -= 360)
            ;
        for (; result < -180; result += 360)
            ;
        return result;
    }


    /**
     * The latitude/longitude coordinates of the lowe-left corner of the region for which this <code>LatLongContext</code>
     * was constructed.  It is set in the constructor.
     */
    private GeoPoint lowerLeftBound;

    /**
     * The latitude/longitude coordinates of the upper-right corner of the region for which this <code>LatLongContext</code>
     * was constructed.  It is set in the constructor.
     */
    private GeoPoint upperRightBound;
    private String area;
    private List<LevelContext> levels;

    // The length, in degrees of the horizontal extent of the space specified
    private double horizontalSpan;

    // The extent, in degrees (using mercator distortion), of the vertical extent in the space specified.
    private double verticalSpan;

    /**
     * Constructor. Creates one level per entry of levelSizes, whose column count is the product of the sizes up to
     * that entry, and computes the hex dimensions of each level.
     * (Levels are stored starting with the coarsest-resolution-group first, at index 0, and get finer from there.)
     *
     * @param lowerLeftBound  The lower left boundary
     * @param upperRightBound the upper right boundary
     * @param levelSizes the subdivision factor of each level
     * @param area the area name given to the found hex centers
     */
    public LatLongContext(GeoPoint lowerLeftBound, GeoPoint upperRightBound, int[] levelSizes, String area) {
        super();
        this.lowerLeftBound = lowerLeftBound;
        this.upperRightBound = upperRightBound;

        if (lowerLeftBound.getLatitude() > upperRightBound.getLatitude() || lowerLeftBound.getLongitude() > upperRightBound.getLongitude()) {
            throw new IllegalArgumentException("lat/long params are inconsistent!");
        }

        this.area = area;

        levels = new ArrayList<LevelContext>();
        int n = 1;
        for (int i = 0; i < levelSizes.length; i++) {
            n = n * levelSizes[i];
            levels.add(new LevelContext(n));

        }


        // compute the spans of the bounded region
        horizontalSpan = longitudeSpan(upperRightBound.getLongitude(), lowerLeftBound.getLongitude());
        System.out.println("Horizontal span degree: " + horizontalSpan);
        verticalSpan = mercatorSpan(upperRightBound.getLatitude(), lowerLeftBound.getLatitude());
        System.out.println("Vertical mercator span degree: " + verticalSpan);

        for (LevelContext l : levels) {
            double span1 = horizontalSpan;
            double span2 = verticalSpan;

            l.colCount = l.levelColumnCount;
            l.hexHorDegree = span1 / l.colCount; //double version

            l.hexVerDegree = 2.0 / Math.sqrt(3) * inverseMercator(l.hexHorDegree / 2, 0) * 2;

            l.rowCount = (int) (Math.ceil(span2 / l.hexVerDegree));
            System.out.println("nWidth: " + l.colCount + ", nHeight: " + l.rowCount);
            System.out.println("hexHorDegree: " + l.hexHorDegree + " hexVerDegree: " + l.hexVerDegree);
        }
    }

    /**
     * Finds the hex centers containing the incoming lat/long, one for each level, from the coarsest level to the
     * finest.
     *
     * @param latLng The incoming latLng
     * @return An array of <code>HexCenters</code> for the returned hex centers, or <code>null</code> if the lat/long
     * lies outside the bounds.
     */
    public final HexCenter[] findHexCenters(GeoPoint latLng) {
        boolean isIn = true;
        if (latLng.getLatitude() <= lowerLeftBound.getLatitude() || latLng.getLatitude() >= upperRightBound.getLatitude()) {
            isIn = false;
        } else {
            double testlongspan = LatLongContext.longitudeSpan(upperRightBound.getLongitude(), lowerLeftBound.getLongitude());
            double longspan = LatLongContext.longitudeSpan(latLng.getLongitude(), lowerLeftBound.getLongitude());

            if (longspan > testlongspan) {
                isIn = false;
            }
        }
        HexCenter[] hexCenters = null;
        if (isIn) {
            hexCenters = new HexCenter[levels.size()];
            // for each level, find the hex containing the point; after the first level the search starts from
            // half a first-level hex below and left of the previous center
            HexCenter hexCenter = null;
            LevelContext levelContext = null;

            for (int i = 0; i < levels.size(); i++) {
                if (hexCenter == null) {
                    levelContext = levels.get(i);
                    hexCenter = levels.get(i).findHexCenter(lowerLeftBound, latLng, area);
                } else {
                    GeoPoint ll = new GeoPoint(
                            inverseMercator(-levelContext.hexVerDegree / 2, hexCenter.getLatitude()),
                            wrapLongitude(-levelContext.hexHorDegree / 2, hexCenter.getLongitude())
                    );
                    hexCenter = levels.get(i).findHexCenter(ll, latLng, area);
                }
                hexCenters[i] = hexCenter;
            }

        }

        return hexCenters;
    }


    @Override
    public String toString() {
        return "LatLongContext [lowerLeftBound=" + lowerLeftBound.getLatitude() + "," + lowerLeftBound.getLongitude() + ", upperRightBound=" + upperRightBound.getLatitude() + "," + upperRightBound.getLongitude() + ", levels=" + levels + "]";
    }

}
