/* Stand-in for the ArcGIS Runtime SDK for Android (not served; a renderer): only the members this project calls. */
package com.esri.core.geometry;

/** Projects between WGS 84 longitude/latitude (wkid 4326) and Web Mercator (wkid 3857). */
public class GeometryEngine {

    private static final double EARTH_RADIUS = 6378137.0;
    private static final int WEB_MERCATOR = 3857;

    /** Projects a WGS 84 longitude and latitude into sr. */
    public static Point project(double longitude, double latitude, SpatialReference sr) {
        if (sr.getID() != WEB_MERCATOR) {
            return new Point(longitude, latitude);
        }
        return new Point(EARTH_RADIUS * Math.toRadians(longitude),
                EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)));
    }

    public static Point project(Point point, SpatialReference from, SpatialReference to) {
        Point lonLat = point;
        if (from.getID() == WEB_MERCATOR) {
            lonLat = new Point(Math.toDegrees(point.getX() / EARTH_RADIUS),
                    Math.toDegrees(2 * Math.atan(Math.exp(point.getY() / EARTH_RADIUS)) - Math.PI / 2));
        }
        return project(lonLat.getX(), lonLat.getY(), to);
    }
}
