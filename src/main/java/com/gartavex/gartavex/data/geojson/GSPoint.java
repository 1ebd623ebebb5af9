/*
 * Holds a GeoJSON Point as one position, parsed from JSON or built from latitude and longitude,
 * and writes it back as a new JSON object.
 */
package com.gartavex.gartavex.data.geojson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Geo JSON Gis Point
public class GSPoint extends GeoJSON {
    private GSPosition coordinates;

    protected GSPoint(JSONObject data) {
        super(data);
        JSONArray carray = data.optJSONArray("coordinates");
        // Without a coordinates array the position stays null, which GeoJSON.parse treats as an
        // invalid point.
        if (carray != null) {
            coordinates = new GSPosition(carray);
        }
    }

    public GSPoint(double latitude, double longitude) {
        super("Point");
        coordinates = new GSPosition(latitude, longitude);
    }


    public GSPosition getCoordinates() { return coordinates; }

    @Override
    public JSONObject getJSON() {
        try {
            JSONObject json = new JSONObject();
            json.put("type", getType());
            // The position is written longitude first by GSPosition.getJSON.
            json.put("coordinates", coordinates.getJSON());
            return json;
        } catch (JSONException e) {
            return null;
        }
    }
}
