package com.gartavex.gartavex.data.onboarding;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.Set;

import org.json.JSONObject;

/* Annotated onboarding page. This allows entering string values
 * {
 *   prompt   <string>  (The prompt displayed in the text field, for example, "Write a description of your home...")
 *   label    <string>  (The label of this component, for example, "What is the address of new residence?")
 *   variable <string> (e.g. "residence_address")
 * }
 */
public class OnboardingTextFieldComponent extends OnboardingPageComponent {
  private String variable;
  private OnboardingConditional prompt;
  private OnboardingConditional label;
  private boolean required;

  public OnboardingTextFieldComponent(JSONObject json) {
    super(json);
    // When "variable" is absent, the default given here is used.
    this.variable = JSONUtils.getStringWithNull(json, "variable", "");
    // The prompt is placeholder text shown inside the field, and the label is the question shown
    // with it. Each is parsed separately from its own raw value.
    this.prompt = OnboardingConditional.parse(json.opt("prompt"));
    this.label = OnboardingConditional.parse(json.opt("label"));
    this.required = json.optBoolean("required");
  }

  public String getVariable() { return variable; }
  public OnboardingConditional getPrompt() { return prompt; }
  public OnboardingConditional getLabel() { return label; }

  @Override public boolean isRequired() { return required; }
  @Override
  public Set<String> getVariables() {
    Set<String> vars = prompt.getVariables();
    vars.addAll(label.getVariables());
    vars.add(variable);
    return vars;
  }
}
