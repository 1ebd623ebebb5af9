/*
 * Copies a service's id, name and description out of its JSON object at construction. The id reads
 * as 0 when it is missing or not numeric, and the text fields come from
 * JSONUtils.getStringWithNull.
 */
package com.gartavex.gartavex.data;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

/**
 * One bookable service of a service category.
 */
public class Service {
    private int id;
    private String name;
    private String description;

    public Service(JSONObject jsonObject) {
        this.id = jsonObject.optInt("id");
        this.name = JSONUtils.getStringWithNull(jsonObject, "name");
        this.description = JSONUtils.getStringWithNull(jsonObject, "description");
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }
}
