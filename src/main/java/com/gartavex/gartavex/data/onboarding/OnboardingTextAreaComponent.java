/*
 * Parses a multi-line text entry component from JSON: the target variable, a conditional prompt
 * and a required flag. getVariables combines the variables the prompt refers to with the
 * component's own variable.
 */
package com.gartavex.gartavex.data.onboarding;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.Set;

import org.json.JSONObject;

/* Annotated onboarding page. This allows entering multi-line text
 * {
 *   prompt <string>
 *   variable <string>
 * }
 */
public class OnboardingTextAreaComponent extends OnboardingPageComponent {
  private String variable;
  private OnboardingConditional prompt;
  private boolean required;

  public OnboardingTextAreaComponent(JSONObject json) {
    super(json);
    this.variable = JSONUtils.getStringWithNull(json, "variable", "");
    this.prompt = OnboardingConditional.parse(json.opt("prompt"));
    this.required = json.optBoolean("required");
  }

  public String getVariable() { return variable; }
  public OnboardingConditional getPrompt() { return prompt; }

  @Override public boolean isRequired() { return required; }
  @Override
  public Set<String> getVariables() {
    // The set returned by the prompt is extended in place with this entry's own variable and then
    // returned.
    Set<String> vars = prompt.getVariables();
    vars.add(variable);
    return vars;
  }
}
