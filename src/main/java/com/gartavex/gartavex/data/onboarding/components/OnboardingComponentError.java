/*
 * Page component that keeps nothing beyond what the base class parses. It reports an empty
 * variable set and is never required.
 */
package com.gartavex.gartavex.data.onboarding.components;

import com.gartavex.gartavex.data.onboarding.OnboardingPageComponent;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class OnboardingComponentError extends OnboardingPageComponent {

    public OnboardingComponentError(JSONObject component) {
        super(component);
    }

    /**
     * Returns a new empty set on every call, so callers can add to it freely.
     */
    @Override
    public Set<String> getVariables() {
        return new HashSet<>();
    }

    @Override
    public boolean isRequired() {
        return false;
    }
}
