/*
 * Holds a dependents picker's conditional label and required flag. It names no variable of its
 * own, so its variables come only from the label.
 */
package com.gartavex.gartavex.data.onboarding.components;

import com.gartavex.gartavex.data.onboarding.OnboardingConditional;
import com.gartavex.gartavex.data.onboarding.OnboardingPageComponent;

import java.util.Set;

import org.json.JSONObject;

public class OnboardingDependentsPickerComponent extends OnboardingPageComponent {

    private OnboardingConditional label;
    private boolean required;

    public OnboardingDependentsPickerComponent(JSONObject component) {
        super(component);

        label = OnboardingConditional.parse(component.opt("label"));
        // false when "required" is absent.
        required = component.optBoolean("required");
    }

    public OnboardingConditional getLabel() {
        return label;
    }

    /**
     * Returns the label's set directly, without adding anything to it.
     */
    @Override
    public Set<String> getVariables() {
        return label.getVariables();
    }

    @Override
    public boolean isRequired() {
        return required;
    }
}
