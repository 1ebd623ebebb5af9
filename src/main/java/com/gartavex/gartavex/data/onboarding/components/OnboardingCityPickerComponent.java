/*
 * Holds the parsed settings of a city picker on an onboarding page: the variable that receives the
 * chosen city, its conditional label, and whether an answer is required.
 */
package com.gartavex.gartavex.data.onboarding.components;

import com.gartavex.gartavex.data.onboarding.OnboardingConditional;
import com.gartavex.gartavex.data.onboarding.OnboardingPageComponent;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.Set;

import org.json.JSONObject;

public class OnboardingCityPickerComponent extends OnboardingPageComponent {

    private String variable;
    private OnboardingConditional label;
    private boolean required;

    public OnboardingCityPickerComponent(JSONObject component) {
        super(component);
        variable = JSONUtils.getStringWithNull(component, "variable", "");
        label = OnboardingConditional.parse(component.opt("label"));
        // optBoolean without a default yields false when "required" is absent or not a boolean.
        required = component.optBoolean("required");
    }

    public String getVariable() {
        return variable;
    }

    public OnboardingConditional getLabel() {
        return label;
    }

    /**
     * Adds the picker's own variable into the label's set. The returned set therefore covers both
     * the names the label uses and the one this picker writes.
     */
    @Override
    public Set<String> getVariables() {
        Set<String> vars = label.getVariables();

        vars.add(variable);

        return vars;
    }

    @Override
    public boolean isRequired() {
        return required;
    }
}
