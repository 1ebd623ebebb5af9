/*
 * Holds validation rules for a field: email and required flags plus minimum and maximum numbers.
 */
package com.gartavex.gartavex.data.map.filter;

import org.json.JSONObject;

public class MapDataLayerFieldsRules {
    private boolean email;
    private int max;
    private int min;
    private boolean required;

    public MapDataLayerFieldsRules(JSONObject rawJSON) {
        this.email    = rawJSON.optBoolean("email");
        // optInt gives 0 for a missing key, so an absent min or max cannot be told apart from 0.
        this.max      = rawJSON.optInt("max");
        this.min      = rawJSON.optInt("min");
        this.required = rawJSON.optBoolean("required");
    }

    public boolean getEmail() {
        return email;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public boolean getRequired() {
        return required;
    }
}
