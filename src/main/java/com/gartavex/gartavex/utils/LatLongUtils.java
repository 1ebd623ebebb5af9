package com.gartavex.gartavex.utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/******************************************************************************
 Static util functions that I should have access to on android
 ******************************************************************************/

public class LatLongUtils {

    /**
     * Distances passed to offset and bounds are therefore in miles.
     */
    public static final double EARTHRADIUS = 3959.0; // miles

    public enum Direction { NORTH, SOUTH, EAST, WEST }

    /**
     * Moves start along one axis by distance miles; east and west are widened by 1/cos(latitude),
     * so at 60 degrees 1 mile spans about 2 miles' worth of longitude degrees.
     */
    public static LatLng offset(LatLng start, double distance, Direction direction) {

        if (direction == Direction.WEST || direction == Direction.EAST) {
            final double cos = Math.cos(start.latitude * Math.PI / 180.0);
            // At the poles cos is 0 or slightly negative, and the division is skipped to avoid
            // infinity.
            if (cos > 0.0) {
                // the farther from the equator, the less meters per degree:
                // this value is the max (at the equator)
                distance /= cos;
            }
        }

        final double rad = distance / EARTHRADIUS;
        // With the 3959-mile radius, 69.1 miles converts to about 1 degree.
        final double deg = rad * 180 / Math.PI;

        LatLng result = null;
        switch (direction) {
            case NORTH:
                result = new LatLng(start.latitude + deg, start.longitude);
                break;
            case SOUTH:
                result = new LatLng(start.latitude - deg, start.longitude);
                break;
            case EAST:
                result = new LatLng(start.latitude, start.longitude + deg);
                break;
            case WEST:
                result = new LatLng(start.latitude, start.longitude - deg);
                break;
        }

        return result;
    }

    /**
     * Box of distance miles on each side of start; no clamping at the poles or the antimeridian.
     */
    public static LatLngBounds bounds(LatLng start, double distance) {

        {
            final double rad = distance / EARTHRADIUS;
            // distance is reused to hold the latitude span in degrees.
            distance = rad * 180 / Math.PI;
        }
        double longDistance = distance;

        {
            final double cos = Math.cos(start.latitude * Math.PI / 180.0);
            if (cos > 0.0) {
                // the farther from the equator, the less meters per degree:
                // this value is the max (at the equator)
                longDistance /= cos;
            }
        }

        final LatLng northEast = new LatLng(start.latitude + distance, start.longitude + longDistance);
        final LatLng southWest = new LatLng(start.latitude - distance, start.longitude - longDistance);

        return new LatLngBounds(southWest, northEast);
    }
}
