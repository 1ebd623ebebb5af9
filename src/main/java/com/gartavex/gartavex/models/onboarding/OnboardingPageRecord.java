/*
 * Keeps a page's view together with the controller that runs it; both are set once in the
 * constructor and have no setters.
 */
package com.gartavex.gartavex.models.onboarding;

import android.view.View;

public class OnboardingPageRecord {
    private View pageView;
    private OnboardingPageController controller;

    public OnboardingPageRecord(View pageView, OnboardingPageController controller) {
        this.pageView = pageView;
        this.controller = controller;
    }

    public View getPageView() {
        return pageView;
    }

    public OnboardingPageController getController() {
        return controller;
    }
}
