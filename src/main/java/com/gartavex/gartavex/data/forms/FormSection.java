/*
 * Reads a section's title and builds a FormField for each JSON object in its "fields" array,
 * skipping other entries. The fields keep the array's order.
 */
package com.gartavex.gartavex.data.forms;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A titled group of form fields, in the order the server lists them.
 */
public class FormSection {
    private String title;
    private ArrayList<FormField> fields;

    public FormSection(JSONObject json) {
        title = JSONUtils.getStringWithNull(json, "title");

        // Created before the array check, so getFields returns an empty list, never null, when
        // "fields" is missing.
        fields = new ArrayList<>();
        JSONArray array = json.optJSONArray("fields");
        if (array != null) {
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null)
                    fields.add(new FormField(o));
            }
        }
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<FormField> getFields() {
        return fields;
    }
}
