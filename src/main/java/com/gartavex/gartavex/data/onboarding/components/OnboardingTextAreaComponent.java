/*
 * Holds the parsed settings of a multi-line text input: the variable it writes, a conditional
 * prompt, and a required flag. Its reported variables are the prompt's plus its own.
 */
package com.gartavex.gartavex.data.onboarding.components;

import com.gartavex.gartavex.data.onboarding.OnboardingConditional;
import com.gartavex.gartavex.data.onboarding.OnboardingPageComponent;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.Set;

import org.json.JSONObject;

public class OnboardingTextAreaComponent extends OnboardingPageComponent {

    private String variable;
    private OnboardingConditional prompt;
    private boolean required;

    public OnboardingTextAreaComponent(JSONObject component) {
        super(component);

        variable = JSONUtils.getStringWithNull(component, "variable", "");
        prompt = OnboardingConditional.parse(component.opt("prompt"));
        // false when "required" is absent.
        required = component.optBoolean("required");
    }

    public String getVariable() {
        return variable;
    }

    public OnboardingConditional getPrompt() {
        return prompt;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    /**
     * Takes the variable set from the prompt, since this component has no label, and adds its own
     * variable to that same set.
     */
    @Override
    public Set<String> getVariables() {
        Set<String> vars = prompt.getVariables();

        vars.add(variable);

        return vars;
    }
}
