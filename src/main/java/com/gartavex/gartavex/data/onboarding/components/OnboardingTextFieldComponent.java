/*
 * Holds the parsed settings of a single-line text input. These are the variable it writes, a
 * conditional prompt, a conditional label, and a required flag. Its reported variables combine
 * both conditionals with its own.
 */
package com.gartavex.gartavex.data.onboarding.components;

import com.gartavex.gartavex.data.onboarding.OnboardingConditional;
import com.gartavex.gartavex.data.onboarding.OnboardingPageComponent;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.Set;

import org.json.JSONObject;

public class OnboardingTextFieldComponent extends OnboardingPageComponent {

    private String variable;
    private OnboardingConditional prompt;
    private OnboardingConditional label;
    private boolean required;

    public OnboardingTextFieldComponent(JSONObject component) {
        super(component);
        variable = JSONUtils.getStringWithNull(component, "variable", "");
        prompt = OnboardingConditional.parse(component.opt("prompt"));
        label = OnboardingConditional.parse(component.opt("label"));
        // false when "required" is absent.
        required = component.optBoolean("required");
    }

    public String getVariable() {
        return variable;
    }

    public OnboardingConditional getPrompt() {
        return prompt;
    }

    public OnboardingConditional getLabel() {
        return label;
    }

    /**
     * Starts from the prompt's set, adds the label's names, and finally adds this field's
     * variable. The returned set is the prompt's set, grown by the other two.
     */
    @Override
    public Set<String> getVariables() {
        Set<String> vars = prompt.getVariables();
        vars.addAll(label.getVariables());
        vars.add(variable);

        return vars;
    }

    @Override
    public boolean isRequired() {
        return required;
    }
}
