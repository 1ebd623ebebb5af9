package com.gartavex.gartavex.data.forms;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer given to one form field, in the shape the form endpoints take it back.
 */
public class FormAnswer {
    private int formFieldID;
    private Object value;

    /**
     * A missing or null value is kept as JSONObject.NULL.
     */
    public FormAnswer(JSONObject json) {
        formFieldID = json.optInt("form_field_id");
        value = json.opt("value");
        // Stored as JSONObject.NULL rather than null, because put() with a null value drops the
        // key and the answer would go back without "value".
        if (value == null)
            value = JSONObject.NULL;
    }

    public int getFormFieldID() {
        return formFieldID;
    }

    public Object getValue() {
        return value;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("form_field_id", formFieldID);
        json.put("value", value);
        return json;
    }
}
