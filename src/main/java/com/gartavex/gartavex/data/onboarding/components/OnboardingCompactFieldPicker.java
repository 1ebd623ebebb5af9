/*
 * Holds the parsed settings of a compact field picker: a conditional label, the variable it
 * writes, and a required flag. It reports the label's variables together with its own.
 */
package com.gartavex.gartavex.data.onboarding.components;

import com.gartavex.gartavex.data.onboarding.OnboardingConditional;
import com.gartavex.gartavex.data.onboarding.OnboardingPageComponent;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.Set;

import org.json.JSONObject;

public class OnboardingCompactFieldPicker extends OnboardingPageComponent {

    private OnboardingConditional label;
    private String variable;
    private boolean required;

    public OnboardingCompactFieldPicker(JSONObject obj) {
        super(obj);

        label = OnboardingConditional.parse(obj.opt("label"));
        // Read without the "" argument that the text and integer field components pass.
        variable = JSONUtils.getStringWithNull(obj, "variable");
        // false when "required" is absent.
        required = obj.optBoolean("required");
    }

    public String getVariable() {
        return variable;
    }

    public OnboardingConditional getLabel() {
        return label;
    }

    /**
     * Adds the picker's variable into the set the label returned and hands that same set back.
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
