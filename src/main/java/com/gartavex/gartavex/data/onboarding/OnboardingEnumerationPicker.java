package com.gartavex.gartavex.data.onboarding;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/* Annotated onboarding page. This allows picking string values
 * {
 *   variable <string>  (The variable to update in this component)
 *   width    <integer> (how many buttons to wrap to a row)
 * }
 */
public class OnboardingEnumerationPicker extends OnboardingPageComponent {
  private String variable;
  private int width;
  private boolean required;

  public OnboardingEnumerationPicker(JSONObject json) {
    super(json);
    // No default value is passed for "variable".
    this.variable = JSONUtils.getStringWithNull(json, "variable");
    // A row holds 3 buttons when "width" is missing or not a number.
    this.width = json.optInt("width", 3);
    this.required = json.optBoolean("required");
  }

  public String getVariable() { return variable; }
  public int getWidth() { return width; }

  @Override public boolean isRequired() { return required; }
  @Override
  public Set<String> getVariables() {
    Set<String> vars = new HashSet<>();
    vars.add(variable);
    return vars;
  }
}
