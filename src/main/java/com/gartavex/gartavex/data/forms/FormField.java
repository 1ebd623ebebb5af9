package com.gartavex.gartavex.data.forms;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

/**
 * One question of a form. The type picks the input ("text" or "textarea"), the value type how the
 * answer is typed in and sent ("integer", "float" or anything else for text). Rules and extra are
 * never null.
 */
public class FormField {
    private int id;
    private String title;
    private String type;
    private String valueType;
    private FormRules rules;
    private Extra extra;

    public FormField(JSONObject json) {
        id = json.optInt("id");
        title = JSONUtils.getStringWithNull(json, "title");
        type = JSONUtils.getStringWithNull(json, "type", "text");
        valueType = JSONUtils.getStringWithNull(json, "value_type", "string");
        // Built even when "rules" is absent (optJSONObject gives null), so getRules() is never
        // null and then holds the defaults with no upper bound.
        rules = new FormRules(json.optJSONObject("rules"));
        extra = new Extra(json.optJSONObject("extra"));
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getValueType() {
        return valueType;
    }

    public FormRules getRules() {
        return rules;
    }

    public Extra getExtra() {
        return extra;
    }

    /**
     * How the input is shown; with no "extra" object there is no placeholder and the text is not
     * masked.
     */
    public static class Extra {
        private String placeholder;
        private boolean password;

        /**
         * Private, so only FormField creates one; a null object is the normal case for a field
         * with no "extra".
         */
        private Extra(JSONObject json) {
            if (json != null) {
                placeholder = JSONUtils.getStringWithNull(json, "placeholder");
                // optBoolean is false when the key is missing, so inputs are unmasked unless the
                // server asks for masking.
                password = json.optBoolean("password");
            }
        }

        public String getPlaceholder() {
            return placeholder;
        }

        public boolean isPassword() {
            return password;
        }
    }
}
