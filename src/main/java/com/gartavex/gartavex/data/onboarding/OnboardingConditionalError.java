/*
 * Stands for an unparseable conditional; it reports no variables, returning a new empty set on
 * each call.
 */
package com.gartavex.gartavex.data.onboarding;

import java.util.HashSet;
import java.util.Set;

public class OnboardingConditionalError extends OnboardingConditional {

    @Override
    public Set<String> getVariables() {
        return new HashSet<>();
    }
}
