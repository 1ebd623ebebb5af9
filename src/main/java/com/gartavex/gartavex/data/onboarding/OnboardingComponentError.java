/*
 * Component with nothing of its own beyond the base parse; it is never required and contributes an
 * empty variable set.
 */
package com.gartavex.gartavex.data.onboarding;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/* Annotated onboarding page.
 */
public class OnboardingComponentError extends OnboardingPageComponent {
  public OnboardingComponentError(JSONObject json) {
    super(json);
  }

  @Override public boolean isRequired() { return false; }
  @Override public Set<String> getVariables() { return new HashSet<>(); }
}
