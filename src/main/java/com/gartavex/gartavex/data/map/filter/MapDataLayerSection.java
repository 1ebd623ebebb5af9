/*
 * Builds one map data layer section from a JSON object, copying its scalar keys and turning each
 * entry of the "fields" array into a MapDataLayerFields that the getters expose unchanged.
 */
package com.gartavex.gartavex.data.map.filter;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapDataLayerSection {

    private String createdAt;

    private MapDataLayerFields[] fields;

    private int id;

    private int order;

    private String title;

    private String updatedAt;

    public MapDataLayerSection(JSONObject jsonObject) {
        createdAt = JSONUtils.getStringWithNull(jsonObject, "created_at");

        // The result keeps the JSON array's length, so a non-object entry leaves a null slot at
        // its index and callers of getFields must check each element. With no "fields" key the
        // result is an empty array, never null.
        JSONArray fieldsArray = jsonObject.optJSONArray("fields");
        if (fieldsArray != null) {
            int fieldsArrayLength = fieldsArray.length();
            fields = new MapDataLayerFields[fieldsArrayLength];
            for (int i = 0; i < fieldsArrayLength; i++) {
                JSONObject fieldObject = fieldsArray.optJSONObject(i);
                MapDataLayerFields newField = fieldObject != null ? new MapDataLayerFields(fieldObject) : null;
                fields[i] = newField;
            }
        } else {
            fields = new MapDataLayerFields[0];
        }

        // optInt yields 0 when the key is absent or not numeric, and the same holds for order
        // below.
        id = jsonObject.optInt("id");

        order = jsonObject.optInt("order");

        title = JSONUtils.getStringWithNull(jsonObject, "title");

        updatedAt = JSONUtils.getStringWithNull(jsonObject, "updated_at");
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public MapDataLayerFields[] getFields() {
        return fields;
    }

    public int getId() {
        return id;
    }

    public int getOrder() {
        return order;
    }

    public String getTitle() {
        return title;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }
}
