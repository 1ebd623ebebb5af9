/*
 * Parses a GeoJSON MultiPoint into an array of positions.
 */
package com.gartavex.gartavex.data.geojson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/// Geo JSON Gis Multi Point
public class GSMultiPoint extends GeoJSON {
    private GSPosition[] coordinates;

    protected GSMultiPoint(JSONObject json) {
        super(json);
        ArrayList<GSPosition> list = new ArrayList<>();
        JSONArray carray = json.optJSONArray("coordinates");
        if (carray != null) {
            int sz = carray.length();
            for (int i = 0; i < sz; i ++) {
                JSONArray carr = carray.optJSONArray(i);
                // Entries that are not arrays are skipped rather than failing the whole value.
                if (carr == null) continue;
                list.add(new GSPosition(carr));
            }
        }
        // At least one usable position is needed; otherwise coordinates stays null and
        // GeoJSON.parse returns null for this input.
        if (list.size() >= 1) {
            coordinates = list.toArray(new GSPosition[list.size()]);
        }
    }


    public GSPosition[] getCoordinates() {
        return coordinates;
    }
}
