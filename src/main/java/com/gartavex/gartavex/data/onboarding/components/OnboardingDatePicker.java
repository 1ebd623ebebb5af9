/*
 * Holds the parsed settings of a date picker. These are the variable it fills, a "time" flag that
 * presumably asks for a time as well as a date, and a required flag. It refers to no other
 * variables.
 */
package com.gartavex.gartavex.data.onboarding.components;

import com.gartavex.gartavex.data.onboarding.OnboardingPageComponent;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class OnboardingDatePicker extends OnboardingPageComponent {

    private String variable;
    private boolean time;
    private boolean required;

    public OnboardingDatePicker(JSONObject obj) {
        super(obj);

        variable = JSONUtils.getStringWithNull(obj, "variable");
        // Both flags are false when their keys are absent.
        time = obj.optBoolean("time");
        required = obj.optBoolean("required");
    }

    public String getVariable() {
        return variable;
    }

    public boolean isTime() {
        return time;
    }

    /**
     * No label is parsed, so the variable set contains only this picker's own variable in a fresh
     * set.
     */
    @Override
    public Set<String> getVariables() {
        HashSet<String> set = new HashSet<>();

        set.add(variable);

        return set;
    }

    @Override
    public boolean isRequired() {
        return required;
    }
}
