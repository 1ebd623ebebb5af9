/*
 * Factory and base type for values that are either a plain string or a test object choosing
 * between two further conditionals.
 */
package com.gartavex.gartavex.data.onboarding;

import java.util.Set;

import org.json.JSONObject;

public abstract class OnboardingConditional {
    /**
     * Never returns null: null, numbers, booleans, arrays and JSONObject.NULL all become an
     * OnboardingConditionalError.
     */
    public static OnboardingConditional parse(Object jsonValue) {
        if (null != jsonValue) {
            if (jsonValue instanceof String) {
                return new OnboardingConditionalString((String)jsonValue);
            } else if (jsonValue instanceof JSONObject) {
                return new OnboardingConditionalTest((JSONObject)jsonValue);
            }
        }

        return new OnboardingConditionalError();
    }

    public abstract Set<String> getVariables();
}
