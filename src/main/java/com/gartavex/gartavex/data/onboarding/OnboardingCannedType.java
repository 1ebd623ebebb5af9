/*
 * Describes a page's built-in interaction: a type chosen from the "type" string, a destination
 * conditional and an abbreviated flag.
 */
package com.gartavex.gartavex.data.onboarding;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class OnboardingCannedType {
    public OnboardingCannedType(JSONObject jsonObject) {
        String typeString = JSONUtils.getStringWithNull(jsonObject, "type");
        // Only the exact strings "tags" and "booking" are recognised; anything else yields
        // TypeID.error.
        if ("tags".equals(typeString)) {
            type = TypeID.maptags;
        } else if ("booking".equals(typeString)) {
            type = TypeID.booking;
        } else {
            type = TypeID.error;
        }

        // parse never returns null, so the destination is always set, becoming an error
        // conditional when the key is missing.
        destination = OnboardingConditional.parse(jsonObject.opt("destination"));

        abbreviated = jsonObject.optBoolean("abbreviated", false);
    }

    public TypeID getType() {
        return type;
    }

    public OnboardingConditional getDestination() {
        return destination;
    }

    public OnboardingConditional getPrompt() {
        return prompt;
    }

    public boolean isAbbreviated() {
        return abbreviated;
    }

    public static enum TypeID {
        maptags,
        booking,
        error;
    }

    private TypeID type;

    private OnboardingConditional destination;

    private OnboardingConditional prompt;

    private boolean abbreviated;
}
