/*
 * Holds a latitude and longitude pair read from a GeoJSON coordinate array, a JSON object with
 * named fields, or given values, and writes it back as a coordinate array.
 */
package com.gartavex.gartavex.data.geojson;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Geo JSON Gis Position
public class GSPosition {
    private double latitude, longitude;

    public GSPosition(JSONArray array) {
        if (array == null) return;
        // GeoJSON arrays put longitude first. A missing or non-numeric entry gives NaN, and a null
        // array leaves both values at 0.0.
        longitude = array.optDouble(0);
        latitude = array.optDouble(1);
    }

    public GSPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GSPosition(JSONObject object) {
        if (object == null) return;
        longitude = object.optDouble("longitude");
        latitude = object.optDouble("latitude");
    }


    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public JSONArray getJSON() {
        try {
            JSONArray array = new JSONArray();
            array.put(longitude);
            array.put(latitude);
            return array;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GSPosition that = (GSPosition) o;
        // Double.compare makes NaN equal to NaN, so positions read from bad input still equal
        // themselves, and it treats 0.0 and -0.0 as different.
        return Double.compare(that.latitude, latitude) == 0 &&
                Double.compare(that.longitude, longitude) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude);
    }
}
