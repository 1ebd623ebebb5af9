/*
 * Page component that shows conditional contents only. It writes no variable and is never
 * required, but still reports the variables the contents refer to.
 */
package com.gartavex.gartavex.data.onboarding.components;

import com.gartavex.gartavex.data.onboarding.OnboardingConditional;
import com.gartavex.gartavex.data.onboarding.OnboardingPageComponent;

import java.util.Set;

import org.json.JSONObject;

public class OnboardingTextComponent extends OnboardingPageComponent {

    private OnboardingConditional contents;

    public OnboardingTextComponent(JSONObject component) {
        super(component);

        contents = OnboardingConditional.parse(component.opt("contents"));
    }

    public OnboardingConditional getContents() {
        return contents;
    }

    @Override
    public Set<String> getVariables() {
        // Returns the set from the contents as is, with nothing added.
        return contents.getVariables();
    }

    @Override
    public boolean isRequired() {
        return false;
    }
}
