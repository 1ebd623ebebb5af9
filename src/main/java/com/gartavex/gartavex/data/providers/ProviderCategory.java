/*
 * Holds a category's numeric id and name, read from one JSON object; a missing "id" becomes 0
 * through optInt.
 */
package com.gartavex.gartavex.data.providers;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class ProviderCategory {
    private int id;
    private String name;

    public ProviderCategory(JSONObject json) {
        id = json.optInt("id");
        name = JSONUtils.getStringWithNull(json, "name");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
