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
        // The source object is kept as is, so getJSON returns the input JSON unchanged.
        data = json;
        geometry = GeoJSON.parse(json.optJSONObject("geometry"));
        properties = json.optJSONObject("properties");
    }


    public GSFeature(JSONObject properties, GeoJSON geometry) {
        super("Feature");
        this.geometry = geometry;
        this.properties = properties;
        data = new JSONObject();
        try {
            data.put("properties", properties);
            // This throws a NullPointerException when geometry is null; the JSONException handler
            // does not catch it.
            data.put("geometry", geometry.getJSON());
        } catch (JSONException ex) {}
    }


    public JSONObject getProperties() { return properties; }

    public GeoJSON getGeometry() { return geometry; }

    @Override
    public JSONObject getJSON() {
        return data;
    }
}
