package com.gartavex.gartavex.data.forms;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The forms of a work order, read from the "data" array of a response.
 */
public class Forms {
    private ArrayList<Form> forms;

    public Forms(JSONObject json) {
        forms = new ArrayList<>();
        // Missing "data" gives an empty list; entries that are not objects are skipped rather than
        // failing the whole parse.
        JSONArray array = json.optJSONArray("data");
        if (array != null) {
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null)
                    forms.add(new Form(o));
            }
        }
    }

    public ArrayList<Form> getForms() {
        return forms;
    }
}
