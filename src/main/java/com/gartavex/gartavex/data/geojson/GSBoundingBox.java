package com.gartavex.gartavex.data.geojson;

import org.json.JSONArray;

/**
 * A GeoJSON "bbox": [west, south, east, north] in degrees, read as its south-west and north-east
 * corners. Missing entries become NaN.
 */
public class GSBoundingBox {
    private GSPosition southWest;
    private GSPosition northEast;

    public GSBoundingBox(JSONArray array) {
        // Index 1 goes before index 0: for [2.0, 48.0, 3.0, 49.0], southWest is built from (48.0,
        // 2.0) and northEast from (49.0, 3.0).
        southWest = new GSPosition(array.optDouble(1), array.optDouble(0));
        northEast = new GSPosition(array.optDouble(3), array.optDouble(2));
    }
}
