/*
 * Callbacks from page views back to their host. Tapping a citizenship, city, dependents or compact
 * field picker calls the matching run method with the tapped view and its component, which the
 * host uses to present the choice.
 */
package com.gartavex.gartavex.models.onboarding;

import com.gartavex.gartavex.data.onboarding.components.OnboardingCitizenshipPickerComponent;
import com.gartavex.gartavex.data.onboarding.components.OnboardingCityPickerComponent;
import com.gartavex.gartavex.data.onboarding.components.OnboardingCompactFieldPicker;
import com.gartavex.gartavex.data.onboarding.components.OnboardingDependentsPickerComponent;
import com.gartavex.gartavex.view.onboarding.OnboardingCompactPickerView;
import com.gartavex.gartavex.view.onboarding.OnboardingPickerButtonView;

public interface OnboardingPickerDelegate {
    void runCitizenshipPicker(OnboardingPickerButtonView pickerView, OnboardingCitizenshipPickerComponent picker);
    void runCityPicker(OnboardingPickerButtonView pickerView, OnboardingCityPickerComponent picker);
    void runDependentsPicker(OnboardingPickerButtonView pickerView, OnboardingDependentsPickerComponent picker);
    void runPicker(OnboardingCompactPickerView pickerView, OnboardingCompactFieldPicker picker);

    /**
     * Called after each edit to a required text field, text area, integer counter or date picker,
     * so the host can re-check whether the page is complete.
     */
    void requiredContentsChanged();
    void pageDone();
}
