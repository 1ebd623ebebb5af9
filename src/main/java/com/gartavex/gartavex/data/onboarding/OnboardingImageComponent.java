/*
 * A page component showing an image whose url is a conditional, so the url may depend on
 * variables; the component is never required.
 */
package com.gartavex.gartavex.data.onboarding;

import java.util.Set;

import org.json.JSONObject;

public class OnboardingImageComponent extends OnboardingPageComponent {

    private OnboardingConditional url;

    public OnboardingImageComponent(JSONObject jsonObject) {
        super(jsonObject);

        url = OnboardingConditional.parse(jsonObject.opt("url"));
    }

    @Override
    public boolean isRequired() {
        return false;
    }

    public OnboardingConditional getUrl() {
        return url;
    }

    @Override
    public Set<String> getVariables() {
        // url comes from parse and is never null, so this delegation always has an object to call.
        return url.getVariables();
    }
}
