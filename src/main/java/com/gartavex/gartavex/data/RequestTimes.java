package com.gartavex.gartavex.data;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The times of day that can be asked for on one date, in the order the server lists them. Each
 * entry has a label to show and the value sent back as the preferred time of day.
 */
public class RequestTimes {
    /**
     * Never null; empty after the no-argument constructor.
     */
    private ArrayList<Pair> request = new ArrayList<>();

    /**
     * No times, as after a failed load.
     */
    public RequestTimes() {
    }

    /**
     * Entries that are not objects are skipped.
     */
    public RequestTimes(JSONArray array) {
        int length = array.length();
        for (int i = 0; i < length; i++) {
            JSONObject item = array.optJSONObject(i);
            // Nulls, strings and numbers in the array are skipped, so a list index can differ from
            // the array index.
            if (item != null)
                request.add(new Pair(item));
        }
    }

    public ArrayList<Pair> getRequest() {
        // Returns the list itself, so changes to it change this object.
        return request;
    }

    public static class Pair {
        private String label;
        private String value;

        /**
         * label and value are each null when their key is missing.
         */
        private Pair(JSONObject json) {
            label = JSONUtils.getStringWithNull(json, "label");
            value = JSONUtils.getStringWithNull(json, "value");
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }
    }
}
