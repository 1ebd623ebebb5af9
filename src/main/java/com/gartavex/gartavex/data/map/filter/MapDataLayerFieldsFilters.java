/*
 * Parses a field's filter description: an exact-match flag, a multiselect flag, three option lists
 * (maximums, minimums and the choices themselves), and an optional filter type with a key and
 * title.
 */
package com.gartavex.gartavex.data.map.filter;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapDataLayerFieldsFilters {
    private MapDataLayerFieldsOptions[] max;
    private MapDataLayerFieldsFiltersType type;
    private MapDataLayerFieldsOptions[] min;
    private MapDataLayerFieldsOptions[] options;
    private boolean exact;
    private boolean multiselect;

    public MapDataLayerFieldsFilters(JSONObject rawJSON) {
        // A missing "exact" or "multiselect" reads as false.
        this.exact = rawJSON.optBoolean("exact");
        // "max" : [MapDataLayerFieldsOptions]
        JSONArray jsonMax = rawJSON.optJSONArray("max");
        int length;
        // The max, min and options lists are built the same way. An absent key gives an empty
        // array, and an entry that is not an object leaves null at its index so positions match
        // the JSON. For example, "max": [{"label":"1","value":"1"}, null] gives one option
        // followed by a null.
        if (jsonMax != null) {
            length = jsonMax.length();
            this.max = new MapDataLayerFieldsOptions[length];
            for (int i = 0; i < length; i++) {
                JSONObject jsonOption = jsonMax.optJSONObject(i);
                this.max[i] = (jsonOption != null) ? new MapDataLayerFieldsOptions(jsonOption) : null;
            }
        } else {
            this.max = new MapDataLayerFieldsOptions[0];
        }
        // "min" : [MapDataLayerFieldsOptions]
        JSONArray jsonMin = rawJSON.optJSONArray("min");
        if (jsonMin != null) {
            length = jsonMin.length();
            this.min = new MapDataLayerFieldsOptions[length];
            for (int i = 0; i < length; i++) {
                JSONObject jsonOption = jsonMin.optJSONObject(i);
                this.min[i] = (jsonOption != null) ? new MapDataLayerFieldsOptions(jsonOption) : null;
            }
        } else {
            this.min = new MapDataLayerFieldsOptions[0];
        }
        this.multiselect = rawJSON.optBoolean("multiselect");
        // "options" : [MapDataLayerFieldsOptions]
        JSONArray jsonOptions = rawJSON.optJSONArray("options");
        if (jsonOptions != null) {
            length = jsonOptions.length();
            this.options = new MapDataLayerFieldsOptions[length];
            for (int i = 0; i < length; i++) {
                JSONObject jsonOption = jsonOptions.optJSONObject(i);
                this.options[i] = (jsonOption != null) ? new MapDataLayerFieldsOptions(jsonOption) : null;
            }
        } else {
            this.options = new MapDataLayerFieldsOptions[0];
        }
        // "type" : MapDataLayerFieldsFiltersType
        JSONObject jsonType = rawJSON.optJSONObject("type");
        // The type stays null when "type" is missing or not an object, so getType can return null.
        if (jsonType != null) {
            this.type = new MapDataLayerFieldsFiltersType(jsonType);
        } else {
            this.type = null;
        }
    }

    public boolean getExact() {
        return exact;
    }

    /**
     * Never null, though entries may be.
     */
    public MapDataLayerFieldsOptions[] getMax() {
        return max;
    }

    public MapDataLayerFieldsOptions[] getMin() {
        return min;
    }

    public boolean getMultiselect() {
        return multiselect;
    }

    /**
     * Never null; a null entry marks an element in the JSON that was not an object.
     */
    public MapDataLayerFieldsOptions[] getOptions() {
        return options;
    }

    public MapDataLayerFieldsFiltersType getType() {
        return type;
    }
}
