package com.gartavex.gartavex.data.onboarding;

import java.util.Set;

import org.json.JSONObject;

/* Annotated onboarding page. This shows some text contents (e.g. questions, descriptions, explanations)
 * {
 *   contents <string>
 * }
 */
public class OnboardingTextComponent extends OnboardingPageComponent {
  private OnboardingConditional contents;

  public OnboardingTextComponent(JSONObject json) {
    super(json);
    // The contents are stored as a conditional parsed from the raw "contents" value, whatever JSON
    // type it has.
    this.contents = OnboardingConditional.parse(json.opt("contents"));
  }

  public OnboardingConditional getContents() { return contents; }

  @Override public boolean isRequired() { return false; }
  @Override public Set<String> getVariables() { return contents.getVariables(); }
}
