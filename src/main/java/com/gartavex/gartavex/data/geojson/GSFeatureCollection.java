/*
 * Holds a GeoJSON FeatureCollection as a list of features plus an optional properties object,
 * filled either by parsing a JSON object or from a caller's list.
 */
package com.gartavex.gartavex.data.geojson;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Geo JSON Feature Collection
public class GSFeatureCollection extends GeoJSON {
    private ArrayList<GSFeature> features;
    private JSONObject properties;

    protected GSFeatureCollection(JSONObject json) {
        super(json);
        properties = json.optJSONObject("properties");
        ArrayList<GSFeature> list = new ArrayList<>();
        JSONArray fset = json.optJSONArray("features");
        if (fset != null) {
            int size = fset.length();
            for (int i = 0; i < size; i ++) {
                JSONObject fr = fset.optJSONObject(i);
                // Entries that are not objects, or whose type is not exactly "Feature", are
                // skipped rather than failing the whole collection, and each kept entry becomes a
                // GSFeature directly.
                if (fr == null) continue;
                String typ = JSONUtils.getStringWithNull(fr, "type");
                if (!"Feature".equals(typ)) continue;
                list.add(new GSFeature(fr));
            }
        }
        features = list;
    }

    public GSFeatureCollection(ArrayList<GSFeature> features) {
        super("FeatureCollection");
        this.properties = null;
        // Copies the list so later changes to the caller's list do not alter this collection.
        this.features = new ArrayList<>(features);
    }


    public List<GSFeature> getFeatures() { return features; }

    public JSONObject getProperties() { return properties; }
}
