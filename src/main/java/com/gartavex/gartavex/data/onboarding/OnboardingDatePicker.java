package com.gartavex.gartavex.data.onboarding;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/* Annotated onboarding page. This allows picking a date
 * {
 *   variable <string>  (The variable to update in this component)
 *   time     true      (true if time of day should be entered; false otherwise)
 * }
 */
public class OnboardingDatePicker extends OnboardingPageComponent {
  private String variable;
  private boolean time;
  private boolean required;

  public OnboardingDatePicker(JSONObject json) {
    super(json);
    this.variable = JSONUtils.getStringWithNull(json, "variable");
    // When "time" is missing or not a boolean, this is false, so only a date is picked.
    this.time = json.optBoolean("time");
    this.required = json.optBoolean("required");
  }

  public String getVariable() { return variable; }
  public boolean isTime() { return time; }

  @Override public boolean isRequired() { return required; }
  @Override
  public Set<String> getVariables() {
    Set<String> vars = new HashSet<>();
    vars.add(variable);
    return vars;
  }
}
