package com.gartavex.gartavex.data.onboarding;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.Set;

import org.json.JSONObject;

/* Annotated onboarding page. The city picker is a nice way of picking a single address.
 * {
 *   variable <string> (For example, "destination")
 *   label <string> (For example, "What city are you moving to?")
 * }
 */
public class OnboardingCityPickerComponent extends OnboardingPageComponent {
  private String variable;
  private OnboardingConditional label;
  private boolean required;

  public OnboardingCityPickerComponent(JSONObject json) {
    super(json);
    // When "variable" is absent, the default given here is used.
    this.variable = JSONUtils.getStringWithNull(json, "variable", "");
    // The label is stored as the conditional parsed from the raw "label" value, whatever JSON type
    // it has.
    this.label = OnboardingConditional.parse(json.opt("label"));
    this.required = json.optBoolean("required");
  }

  public String getVariable() { return variable; }
  public OnboardingConditional getLabel() { return label; }

  @Override public boolean isRequired() { return required; }
  @Override
  public Set<String> getVariables() {
    Set<String> vars = label.getVariables();
    vars.add(variable);
    return vars;
  }
}
