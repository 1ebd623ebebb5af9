/*
 * Holds the key and display title of a filter type, both read as strings from JSON.
 */
package com.gartavex.gartavex.data.map.filter;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class MapDataLayerFieldsFiltersType {
    private String key;
    private String title;

    public MapDataLayerFieldsFiltersType(JSONObject rawJSON) {
        this.key   = JSONUtils.getStringWithNull(rawJSON, "key");
        this.title = JSONUtils.getStringWithNull(rawJSON, "title");
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

}
