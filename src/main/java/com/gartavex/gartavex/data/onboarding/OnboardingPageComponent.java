/*
 * Base type for the building blocks of an onboarding page. The static parse method picks a
 * concrete subclass from the JSON "type" string and hands it the same JSON object. Each subclass
 * passes that object to this constructor to record the type, and answers whether it is required
 * and which variables it uses.
 */
package com.gartavex.gartavex.data.onboarding;

import com.gartavex.gartavex.data.onboarding.components.OnboardingCitizenshipPickerComponent;
import com.gartavex.gartavex.data.onboarding.components.OnboardingCityPickerComponent;
import com.gartavex.gartavex.data.onboarding.components.OnboardingCompactFieldPicker;
import com.gartavex.gartavex.data.onboarding.components.OnboardingComponentError;
import com.gartavex.gartavex.data.onboarding.components.OnboardingDatePicker;
import com.gartavex.gartavex.data.onboarding.components.OnboardingDependentsPickerComponent;
import com.gartavex.gartavex.data.onboarding.components.OnboardingEnumerationPicker;
import com.gartavex.gartavex.data.onboarding.components.OnboardingIntegerFieldComponent;
import com.gartavex.gartavex.data.onboarding.components.OnboardingMapComponent;
import com.gartavex.gartavex.data.onboarding.components.OnboardingSwitchComponent;
import com.gartavex.gartavex.data.onboarding.components.OnboardingTextAreaComponent;
import com.gartavex.gartavex.data.onboarding.components.OnboardingTextComponent;
import com.gartavex.gartavex.data.onboarding.components.OnboardingTextFieldComponent;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.Set;

import org.json.JSONObject;

public abstract class OnboardingPageComponent {

    private String type;

    /**
     * The only constructor, so each subclass must call it with the JSON object. It stores the raw
     * type string as read here, without the fallback argument that parse uses.
     */
    public OnboardingPageComponent(JSONObject jsonObject) {
        type = JSONUtils.getStringWithNull(jsonObject, "type");
    }

    public static OnboardingPageComponent parse(JSONObject jsonObject) {
        // Matching is exact and case-sensitive with no trimming, so "Text" or "text " falls
        // through to OnboardingComponentError; parse returns an error component for unknown types
        // instead of throwing.
        String type = JSONUtils.getStringWithNull(jsonObject, "type", "");
        if (type.contentEquals("text")) {
            return new OnboardingTextComponent(jsonObject);
        } else if (type.contentEquals("map")) {
            return new OnboardingMapComponent(jsonObject);
        } else if (type.contentEquals("textarea")) {
            return new OnboardingTextAreaComponent(jsonObject);
        } else if (type.contentEquals("textfield")) {
            return new OnboardingTextFieldComponent(jsonObject);
        } else if (type.contentEquals("switch")) {
            return new OnboardingSwitchComponent(jsonObject);
        } else if (type.contentEquals("picker")) {
            return new OnboardingEnumerationPicker(jsonObject);
        } else if (type.contentEquals("fieldpicker")) {
            return new OnboardingCompactFieldPicker(jsonObject);
        } else if (type.contentEquals("date")) {
            return new OnboardingDatePicker(jsonObject);
        } else if (type.contentEquals("integer")) {
            return new OnboardingIntegerFieldComponent(jsonObject);
        } else if (type.contentEquals("city")) {
            return new OnboardingCityPickerComponent(jsonObject);
        } else if (type.contentEquals("citizenship")) {
            return new OnboardingCitizenshipPickerComponent(jsonObject);
        } else if (type.contentEquals("dependents")) {
            return new OnboardingDependentsPickerComponent(jsonObject);
        } else {
            return new OnboardingComponentError(jsonObject);
        }
    }

    public String getType() {
        return type;
    }

    /**
     * Each subclass decides; OnboardingImageComponent always returns false.
     */
    public abstract boolean isRequired();

    /**
     * Variable names the component references; OnboardingPage.getVariables merges these across its
     * components.
     */
    public abstract Set<String> getVariables();
}
