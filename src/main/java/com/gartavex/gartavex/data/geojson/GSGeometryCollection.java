/*
 * Parses a GeoJSON GeometryCollection into a flat array of geometries, and leaves that array null
 * when any member is unusable, which makes GeoJSON.parse reject the collection.
 */
package com.gartavex.gartavex.data.geojson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// Geo JSON Geometry Collection
public class GSGeometryCollection extends GeoJSON {
    private GeoJSON[] geometries;

    protected GSGeometryCollection(JSONObject json) {
        super(json);
        JSONArray farray = json.optJSONArray("geometries");
        if (farray == null) return;

        ArrayList<GeoJSON> list = new ArrayList<>();
        int sz = farray.length();
        for (int i = 0; i < sz; i ++) {
            JSONObject data = farray.optJSONObject(i);
            GeoJSON gj = GeoJSON.parse(data);
            // One member that fails to parse, or is a feature or feature collection, ends the
            // constructor with geometries still null.
            if (gj == null) return;
            if ((gj instanceof GSFeature) || (gj instanceof GSFeatureCollection)) return;

            // Nested collections are flattened into this array, so members are always plain
            // geometries.
            if (gj instanceof GSGeometryCollection) {
                GSGeometryCollection col = (GSGeometryCollection)gj;
                GeoJSON[] arr = col.getGeometries();
                for (GeoJSON js : arr) list.add(js);
            } else {
                list.add(gj);
            }
        }
        geometries = list.toArray(new GeoJSON[list.size()]);
    }


    public GeoJSON[] getGeometries() {
        return geometries;
    }
}
