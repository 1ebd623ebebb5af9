/*
 * Holds the parsed settings of an integer input field on an onboarding page: the variable it
 * writes, a conditional label, and a required flag. It reports the label's variables plus its own.
 */
package com.gartavex.gartavex.data.onboarding.components;

import com.gartavex.gartavex.data.onboarding.OnboardingConditional;
import com.gartavex.gartavex.data.onboarding.OnboardingPageComponent;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.Set;

import org.json.JSONObject;

public class OnboardingIntegerFieldComponent extends OnboardingPageComponent {

    private String variable;
    private OnboardingConditional label;
    private boolean required;

    public OnboardingIntegerFieldComponent(JSONObject component) {
        super(component);
        variable = JSONUtils.getStringWithNull(component, "variable", "");
        label = OnboardingConditional.parse(component.opt("label"));
        // false when "required" is absent.
        required = component.optBoolean("required");
    }

    public String getVariable() {
        return variable;
    }

    public OnboardingConditional getLabel() {
        return label;
    }

    /**
     * Adds this field's variable into the label's returned set, so the result covers both the
     * names the label references and the one this field writes.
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
