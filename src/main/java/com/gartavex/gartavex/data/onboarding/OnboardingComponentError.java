package com.gartavex.gartavex.data.onboarding;

import org.json.JSONObject;

/* Annotated onboarding page.
 */
public class OnboardingComponentError extends OnboardingPageComponent {
  /**
   * Carries only the fields read by the base component.
   */
  public OnboardingComponentError(JSONObject json) {
    super(json);
  }
}
