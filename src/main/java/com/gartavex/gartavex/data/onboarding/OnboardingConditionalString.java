package com.gartavex.gartavex.data.onboarding;

import java.util.HashSet;
import java.util.Set;

/**
 * A literal value, such as a page name; it tests nothing, so it contributes no variables.
 */
public class OnboardingConditionalString extends OnboardingConditional {
    private final String value;

    public OnboardingConditionalString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public Set<String> getVariables() {
        // A new set on every call, so a caller adding to it changes nothing here.
        return new HashSet<>();
    }
}
