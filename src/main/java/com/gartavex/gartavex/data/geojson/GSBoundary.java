/*
 * Computes and combines latitude/longitude boxes around parsed GeoJSON objects and turns them into
 * map bounds. A box starts empty or is built from explicit limits or from a centre and size, and
 * union widens it in place to cover another box. The public static boundary walks any GeoJSON
 * object: geometries are scanned position by position through private overloads for each array
 * depth, and features and collections recurse into their members. The resulting boxes are merged
 * with union. Callers then read the limits, centre, spans or a LatLngBounds from the result.
 */
package com.gartavex.gartavex.data.geojson;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

public class GSBoundary {

    /**
     * While true the four limit fields hold no real extent, so union replaces them instead of
     * comparing against them.
     */
    private boolean empty;
    private double minLng, minLat, maxLng, maxLat;

    public GSBoundary() {
        empty = true;
        minLng = 0.0;
        minLat = 0.0;
        maxLng = 0.0;
        maxLat = 0.0;
    }

    /**
     * Deltas are total spans, so each side sits half a delta from the centre; for example centre
     * (10, 20) with deltas 0.1 gives latitudes 9.95 to 10.05 and longitudes 19.95 to 20.05.
     */
    public GSBoundary(GSPosition centerPosition, double latDelta, double lngDelta) {
        this.minLat = centerPosition.getLatitude() - latDelta / 2.0;
        this.maxLat = centerPosition.getLatitude() + latDelta / 2.0;
        this.minLng = centerPosition.getLongitude() - lngDelta / 2.0;
        this.maxLng = centerPosition.getLongitude() + lngDelta / 2.0;
        empty = false;
    }

    public GSBoundary(double minLat, double minLng, double maxLat, double maxLng) {
        this.minLat = minLat;
        this.minLng = minLng;
        this.maxLat = maxLat;
        this.maxLng = maxLng;
        empty = false;
    }

    /**
     * Grows this box in place. A null or empty bnd leaves a non-empty box unchanged, and an empty
     * box takes bnd's limits and empty flag. Example: lat 0..1, lng 0..1 joined with lat -1..0.5,
     * lng 0.5..2 gives lat -1..1, lng 0..2.
     */
    public void union(GSBoundary bnd) {
        // features without a usable geometry have no boundary
        if (bnd == null) return;
        if (empty) {
            minLng = bnd.minLng;
            minLat = bnd.minLat;
            maxLng = bnd.maxLng;
            maxLat = bnd.maxLat;
            empty = bnd.empty;
        } else if (!bnd.empty) {
            minLng = (minLng < bnd.minLng) ? minLng : bnd.minLng;
            minLat = (minLat < bnd.minLat) ? minLat : bnd.minLat;
            maxLng = (maxLng > bnd.maxLng) ? maxLng : bnd.maxLng;
            maxLat = (maxLat > bnd.maxLat) ? maxLat : bnd.maxLat;
        }
    }

    public double getMinLng() { return minLng; }

    public double getMinLat() { return minLat; }

    public double getMaxLng() { return maxLng; }

    public double getMaxLat() { return maxLat; }

    public boolean isEmpty() { return empty; }

    public GSPosition getCenter() {
        // An empty box has no extent, so a fixed fallback position is returned instead of a
        // midpoint of the unused fields.
        if (empty) return new GSPosition(36.0, -108.0);
        return new GSPosition((minLat + maxLat) / 2.0, (minLng + maxLng) / 2.0);
    }

    public double getLatitudeDelta() {
        return maxLat - minLat;
    }

    public double getLongitudeDelta() {
        return maxLng - minLng;
    }

    /**
     * The southwest corner takes both minimums and the northeast corner both maximums, the corner
     * order LatLngBounds takes.
     */
    public LatLngBounds getLatLngBounds() {
        LatLng nePoint = new LatLng(maxLat, maxLng);
        LatLng swPoint = new LatLng(minLat, minLng);
        return new LatLngBounds(swPoint, nePoint);
    }

    /**
     * Single pass: the first position seeds all four limits, and each later position only widens
     * them.
     */
    private static GSBoundary boundary(GSPosition[] array) {
        boolean isEmpty = true;
        double minLng=0.0, minLat=0.0, maxLng=0.0, maxLat=0.0;
        for (GSPosition pos : array) {
            if (isEmpty) {
                minLat = pos.getLatitude();       minLng = pos.getLongitude();
                maxLat = pos.getLatitude();       maxLng = pos.getLongitude();
                isEmpty = false;
            } else {
                double lt = pos.getLatitude();
                double lg = pos.getLongitude();
                if (minLat > lt) minLat = lt;
                if (maxLat < lt) maxLat = lt;
                if (minLng > lg) minLng = lg;
                if (maxLng < lg) maxLng = lg;
            }
        }
        return new GSBoundary(minLat, minLng, maxLat, maxLng);
    }

    /**
     * Each inner array gets its own box, and the boxes are joined onto a box that starts empty, so
     * the first result is copied as is.
     */
    private static GSBoundary boundary(GSPosition[][] array) {
        GSBoundary bnd = new GSBoundary();
        for (GSPosition[] positions : array) {
            bnd.union(boundary(positions));
        }
        return bnd;
    }

    /**
     * Same joining one nesting level deeper, one box per polygon.
     */
    private static GSBoundary boundary(GSPosition[][][] array) {
        GSBoundary bnd = new GSBoundary();
        for (GSPosition[][] positions : array) {
            bnd.union(boundary(positions));
        }
        return bnd;
    }

    /**
     * Returns null for null input, for a type not listed here, and for a feature whose geometry is
     * null. Collections start from an empty box and union each member, so a collection with no
     * usable members gives an empty, non-null box.
     */
    public static GSBoundary boundary(GeoJSON gj) {

        GSBoundary bnd = null;
        if (gj == null) return bnd;

        if (gj instanceof GSPoint) {
            GSPosition position = ((GSPoint)gj).getCoordinates();
            // A point has no extent, so it gets a fixed 0.1 by 0.1 box centred on it.
            bnd = new GSBoundary(position, 0.1, 0.1);
        } else if (gj instanceof GSMultiPoint) {
            GSPosition[] array = ((GSMultiPoint)gj).getCoordinates();
            bnd = boundary(array);
        } else if (gj instanceof GSLineString) {
            GSPosition[] array = ((GSLineString)gj).getCoordinates();
            bnd = boundary(array);
        } else if (gj instanceof GSMultiLineString) {
            GSPosition[][] array = ((GSMultiLineString)gj).getCoordinates();
            bnd = boundary(array);
        } else if (gj instanceof GSPolygon) {
            GSPosition[][] array = ((GSPolygon)gj).getCoordinates();
            bnd = boundary(array);
        } else if (gj instanceof GSMultiPolygon) {
            GSPosition[][][] array = ((GSMultiPolygon)gj).getCoordinates();
            bnd = boundary(array);
        } else if (gj instanceof GSFeature) {
            GSFeature feature = (GSFeature)gj;
            bnd = boundary(feature.getGeometry());
        } else if (gj instanceof GSGeometryCollection) {
            GSGeometryCollection gcol = (GSGeometryCollection)gj;
            GeoJSON[] array = gcol.getGeometries();
            bnd = new GSBoundary();
            for (GeoJSON js : array) {
                // Members are measured recursively, and null results are dropped by union.
                bnd.union(boundary(js));
            }
        } else if (gj instanceof GSFeatureCollection) {
            GSFeatureCollection fcol = (GSFeatureCollection)gj;
            List<GSFeature> flist = fcol.getFeatures();
            bnd = new GSBoundary();
            for (GSFeature feature : flist) {
                GeoJSON js = feature.getGeometry();
                bnd.union(boundary(js));
            }
        }

        return bnd;
    }
}
