/*
 * Parses the "data" array of a map data layer into an array of sections.
 */
package com.gartavex.gartavex.data.map.filter;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapDataLayer {
    private MapDataLayerSection[] data;

    public MapDataLayer(JSONObject json) {
        JSONArray jsonData = json.optJSONArray("data");
        int length;
        if (jsonData != null) {
            length = jsonData.length();
            this.data = new MapDataLayerSection[length];
            for (int i = 0; i < length; i++) {
                JSONObject jsonSection = jsonData.optJSONObject(i);
                // An entry that is not an object leaves a null slot, so indices match the JSON
                // array. A missing array gives an empty array, never null.
                this.data[i] = (jsonSection != null) ? new MapDataLayerSection(jsonSection) : null;
            }
        } else {
            this.data = new MapDataLayerSection[0];
        }
    }

    public MapDataLayerSection[] getData() {
        return data;
    }
}
