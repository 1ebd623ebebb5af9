/*
 * Parses one assignment step of the onboarding flow. It holds a target variable, an optional
 * literal value, and an optional source variable named by "from", and it reports which variable
 * names the step touches.
 */
package com.gartavex.gartavex.data.onboarding;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class OnboardingVariableAssign extends OnboardingConditional {

    private String variable;
    private Object value;
    private String fromVariable;

    public OnboardingVariableAssign(JSONObject assign) {
        variable = JSONUtils.getStringWithNull(assign, "variable", "");
        // null when "value" is absent; the JSON type is not checked.
        value = assign.opt("value");
        fromVariable = JSONUtils.getStringWithNull(assign, "from", "");
    }

    public String getVariable() {
        return variable;
    }

    public Object getValue() {
        return value;
    }

    public String getFromVariable() {
        return fromVariable;
    }

    /**
     * Builds a fresh set on each call. The target is always added, while fromVariable is added
     * only when it is non-empty.
     */
    @Override
    public Set<String> getVariables() {
        HashSet<String> vars = new HashSet<>();

        vars.add(variable);

        if (!fromVariable.isEmpty()) {
            vars.add(fromVariable);
        }

        return vars;
    }
}
