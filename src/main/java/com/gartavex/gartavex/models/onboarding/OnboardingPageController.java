/*
 * Contract for an object that runs one onboarding page: it reports the page, says whether it is
 * last and what comes next, builds a view to present through start, and saves input. Its Delegate
 * is asked to open a page by ID, show a thinking state or end onboarding.
 */
package com.gartavex.gartavex.models.onboarding;

import android.content.Context;
import android.view.View;

import com.gartavex.gartavex.data.onboarding.OnboardingPage;

public interface OnboardingPageController {
    interface Delegate {
        void pageControllerOpenPage(OnboardingPageController controller, String nextPageID);
        void pageControllerShowThinking(OnboardingPageController controller);
        void pageControllerEndOnboarding(OnboardingPageController controller);
    }

    void setDelegate(Delegate delegate);
    OnboardingPage currentPage();

    boolean atEnd();

    String nextPage();

    // Start the process for the page, returns a view that can be presented
    View start(Context context, boolean modal, OnboardingPickerDelegate pickerDelegate);

    void refreshNext();

    void savePage();

    // Lifecycle
    void onCreate();
    void onDestroy();
}
