package com.gartavex.gartavex.data.onboarding;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.Set;

import org.json.JSONObject;

/* Annotated onboarding page. This allows entering an integer value
 * {
 *   label    <string>  (The label of this component)
 *   variable <string>  (The variable to update in this component)
 * }
 */
public class OnboardingIntegerFieldComponent extends OnboardingPageComponent {
  private String variable;
  private OnboardingConditional label;
  private boolean required;

  public OnboardingIntegerFieldComponent(JSONObject json) {
    super(json);
    // When "variable" is absent, the default given here is used.
    this.variable = JSONUtils.getStringWithNull(json, "variable", "");
    // The label is stored as the conditional parsed from the raw "label" value.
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
