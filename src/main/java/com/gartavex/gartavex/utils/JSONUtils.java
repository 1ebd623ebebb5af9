/*
 * Static helpers that read strings, booleans and dates from org.json objects with null-tolerant
 * defaults, plus a parser that returns a JSONObject only when the text's first value is an object.
 */
package com.gartavex.gartavex.utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/******************************************************************************
 Static Utility Functions
 ******************************************************************************/

public class JSONUtils {

    /******************************************************************************
     Parse values from the JSON
     ******************************************************************************/

    public static String getStringWithNull(JSONObject json, String key) {
        // A null object, an absent key and an explicit JSON null all give null; any other value is
        // turned into text by optString.
        if (json == null) {
            return null;
        }
        if (json.isNull(key)) {
            return null;
        }
        return json.optString(key);
    }

    public static String getStringWithNull(JSONObject json, String key, String defaultValue) {
        // A null object gives null here, not defaultValue; an absent or null key gives
        // defaultValue.
        if (json == null) {
            return null;
        }
        if (json.isNull(key)) {
            return defaultValue;
        }
        return json.optString(key, defaultValue);
    }

    /**
     * Accepts booleans, the strings true, false, t and f in any case, and numbers, where nonzero
     * means true after intValue, so 0.5 counts as false; any other value or a missing key gives
     * defaultValue.
     */
    public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
        if (json == null) {
            return defaultValue;
        }
        Object obj = json.opt(key);
        if (obj == null) {
            return defaultValue;
        } else if (obj instanceof Boolean) {
            return (Boolean) obj;
        } else if (obj instanceof String) {
            String str = (String) obj;
            if (str.equalsIgnoreCase("true")) {
                return true;
            } else if (str.equalsIgnoreCase("false")) {
                return false;
            } else if (str.equalsIgnoreCase("t")) {
                return true;
            } else if (str.equalsIgnoreCase("f")) {
                return false;
            }
        } else if (obj instanceof Number) {
            Number n = (Number) obj;
            return n.intValue() != 0;
        }
        return defaultValue;
    }

    public static Date getDate(JSONObject json, String key) {
        // An absent or null key gives null before any parsing is tried.
        String dateTimeAsString = JSONUtils.getStringWithNull(json, key);
        if (dateTimeAsString == null) {
            return null;
        }
        return DateTimeUtils.parseISODateTime(dateTimeAsString);
    }

    /**
     * Only the first JSON value is read: null input, a syntax error, or a top-level array, string
     * or number all give null.
     */
    public static JSONObject parseJSON(String jsonString) {
        if (jsonString == null) {
            return null;
        }

        JSONTokener t = new JSONTokener(jsonString);
        Object value;
        try {
            value = t.nextValue();
        } catch (JSONException ex) {
            return null;
        }
        if (!(value instanceof JSONObject)) {
            return null;
        }
        return (JSONObject) value;
    }
}
