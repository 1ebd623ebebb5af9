/*
 * Picks the controller for a page from its canned type: maptags pages get a
 * MapWordCloudPageController with the abbreviated flag, and booking pages a BookingPageController.
 * A page with no canned type, or any other type, gets a ScriptedPageController.
 */
package com.gartavex.gartavex.models.onboarding;

import com.gartavex.gartavex.data.onboarding.OnboardingCannedType;
import com.gartavex.gartavex.data.onboarding.OnboardingPage;

public class OnboardingPageControllerFactory {
    public static OnboardingPageControllerFactory shared = new OnboardingPageControllerFactory();

    public OnboardingPageController create(OnboardingPage page, OnboardingEngine engine) {
        OnboardingCannedType type = page.getCannedType();
        if (type != null) {
            if (type.getType() == OnboardingCannedType.TypeID.maptags)
                return new MapWordCloudPageController(page, engine, type.isAbbreviated());
            else if (type.getType() == OnboardingCannedType.TypeID.booking)
                return new BookingPageController(page, engine);
        }
        return new ScriptedPageController(page, engine); // default
    }
}
