package com.gartavex.gartavex.data.forms;

import org.json.JSONObject;

/**
 * Validation of a form field: min and max bound the value of a number or the length of a text.
 * With no "rules" object, or no "max", there is no upper bound.
 */
public class FormRules {
    private boolean required;
    private boolean eMail;
    private int min;
    /**
     * The initializer covers a null "rules" object; the optInt default below covers an object with
     * no "max".
     */
    private int max = Integer.MAX_VALUE;

    public FormRules(JSONObject json) {
        if (json != null) {
            required = json.optBoolean("required");
            eMail = json.optBoolean("email");
            // A missing min reads as 0, which for text means no lower length bound.
            min = json.optInt("min");
            max = json.optInt("max", Integer.MAX_VALUE);
        }
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isEMail() {
        return eMail;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }
}
