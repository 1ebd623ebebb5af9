/*
 * Pairs a display label with a value string for one selectable choice, as read from JSON.
 */
package com.gartavex.gartavex.data.map.filter;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class MapDataLayerFieldsOptions {
    private String label;
    private String value;

    public MapDataLayerFieldsOptions(JSONObject rawJSON) {
        this.label = JSONUtils.getStringWithNull(rawJSON, "label");
        this.value = JSONUtils.getStringWithNull(rawJSON, "value");

    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

}
