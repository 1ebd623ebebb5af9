/*
 * Holds the settings of a citizenship picker on an onboarding page. These are the variable it
 * writes, a label parsed through OnboardingConditional, whether dual citizenship is allowed, and a
 * required flag. Unlike the other components in this package, the required flag can be changed
 * after parsing.
 */
package com.gartavex.gartavex.data.onboarding.components;

import com.gartavex.gartavex.data.onboarding.OnboardingConditional;
import com.gartavex.gartavex.data.onboarding.OnboardingPageComponent;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.Set;

import org.json.JSONObject;

public class OnboardingCitizenshipPickerComponent extends OnboardingPageComponent {

    private String variable;
    private OnboardingConditional label;
    private boolean dualCitizenship;
    private boolean required;

    public OnboardingCitizenshipPickerComponent(JSONObject component) {
        super(component);
        variable = JSONUtils.getStringWithNull(component, "variable", "");
        label = OnboardingConditional.parse(component.opt("label"));
        // Both flags default to false when their keys are absent.
        dualCitizenship = component.optBoolean("dual_citizenship", false);
        required = component.optBoolean("required", false);
    }

    public String getVariable() {
        return variable;
    }

    public OnboardingConditional getLabel() {
        return label;
    }

    public boolean isDualCitizenship() {
        return dualCitizenship;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    /**
     * Replaces the parsed value, and isRequired reports whichever value was set last.
     */
    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * Adds this picker's variable into the set returned by the label. The result mixes the names
     * the label refers to with the one this picker writes.
     */
    @Override
    public Set<String> getVariables() {
        Set<String> vars = label.getVariables();

        vars.add(variable);

        return vars;
    }
}
