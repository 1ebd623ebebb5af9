/*
 * Holds the settings of a picker over enumerated choices: the variable it writes, a width, and a
 * required flag. It reports only its own variable.
 */
package com.gartavex.gartavex.data.onboarding.components;

import com.gartavex.gartavex.data.onboarding.OnboardingPageComponent;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class OnboardingEnumerationPicker extends OnboardingPageComponent {

    private String variable;
    private int width;
    private boolean required;

    public OnboardingEnumerationPicker(JSONObject enumerationPicker) {
        super(enumerationPicker);
        variable = JSONUtils.getStringWithNull(enumerationPicker, "variable");
        // width is 3 when the key is absent or not numeric; its unit is not defined in this class.
        width = enumerationPicker.optInt("width", 3);
        // false when "required" is absent.
        required = enumerationPicker.optBoolean("required");
    }

    public String getVariable() {
        return variable;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Fresh one-element set, since there is no label whose variables would need merging.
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
