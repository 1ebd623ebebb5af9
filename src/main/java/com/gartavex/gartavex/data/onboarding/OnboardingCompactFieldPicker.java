package com.gartavex.gartavex.data.onboarding;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.Set;

import org.json.JSONObject;

/* Annotated onboarding page. This allows picking string values
 * {
 *   label    <string>  (The label of this component, for example, "What's the size of your residence?")
 *   variable <string>  (The variable to update in this component)
 * }
 */
public class OnboardingCompactFieldPicker extends OnboardingPageComponent {
  private OnboardingConditional label;
  private String variable;
  private boolean required;

  public OnboardingCompactFieldPicker(JSONObject json) {
    super(json);
    // The label is kept as a conditional parsed from the raw "label" value.
    this.label = OnboardingConditional.parse(json.opt("label"));
    // Unlike most components, no default value is passed here.
    this.variable = JSONUtils.getStringWithNull(json, "variable");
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
