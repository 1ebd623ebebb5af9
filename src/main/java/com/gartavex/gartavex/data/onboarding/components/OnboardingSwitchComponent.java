/*
 * Holds the parsed settings of an on/off switch on an onboarding page: the variable it writes, a
 * conditional label, and a required flag. It reports the label's variables plus its own.
 */
package com.gartavex.gartavex.data.onboarding.components;

import com.gartavex.gartavex.data.onboarding.OnboardingConditional;
import com.gartavex.gartavex.data.onboarding.OnboardingPageComponent;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.Set;

import org.json.JSONObject;

public class OnboardingSwitchComponent extends OnboardingPageComponent {

    private String variable;
    private OnboardingConditional label;
    private boolean required;

    public OnboardingSwitchComponent(JSONObject component) {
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
     * Puts the switch's variable into the label's set, combining the names the label mentions with
     * the one the switch writes.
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
