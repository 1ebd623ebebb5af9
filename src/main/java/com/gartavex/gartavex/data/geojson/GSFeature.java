/*
 * Wraps a GeoJSON Feature: a geometry, its properties object and the JSON it is written as, either
 * taken from parsed input or built from given parts.
 */
package com.gartavex.gartavex.data.geojson;

import org.json.JSONException;
import org.json.JSONObject;

// Geo JSON Feature
public class GSFeature extends GeoJSON {
    private GeoJSON geometry;
    private JSONObject properties;
    private JSONObject data;


    protected GSFeature(JSONObject json) {
        super(json);
        // The input object itself is kept and returned by getJSON, so later changes to it show in
        // that result.
        data = json;
        // Parsed through GeoJSON.parse, so the geometry is null when missing or invalid.
        geometry = GeoJSON.parse(json.optJSONObject("geometry"));
        properties = json.optJSONObject("properties");
    }


    public GSFeature(JSONObject properties, GeoJSON geometry) {
        super("Feature");
        this.geometry = geometry;
        this.properties = properties;
        data = new JSONObject();
        try {
            data.put("type", "Feature");
            data.put("properties", properties);
            // A null geometry is written as a JSON null value.
            data.put("geometry", geometry == null ? JSONObject.NULL : geometry.getJSON());
        } catch (JSONException ex) {}
    }


    public JSONObject getProperties() { return properties; }

    public GeoJSON getGeometry() { return geometry; }

    @Override
    public JSONObject getJSON() {
        return data;
    }
}
