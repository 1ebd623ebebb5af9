/*
 * Holds a service provider's active flag, its string "id", a separate integer "internal_id" and
 * its name, each read once from one JSON object. A missing internal_id gives 0 and a missing
 * active gives false.
 */
package com.gartavex.gartavex.data.providers;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class ProviderInfo {
    private boolean active;
    private String id;
    private int internalID;
    private String name;

    public ProviderInfo(JSONObject json) {
        active = json.optBoolean("active");
        id = JSONUtils.getStringWithNull(json, "id");
        internalID = json.optInt("internal_id");
        name = JSONUtils.getStringWithNull(json, "name");
    }

    public boolean isActive() {
        return active;
    }

    public String getId() {
        return id;
    }

    public int getInternalID() {
        return internalID;
    }

    public String getName() {
        return name;
    }
}
