package com.gartavex.gartavex.data.onboarding;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/* Annotated onboarding page. This shows a map connecting two variables.
 *     start <string>
 *     end   <string>
 *     zoom  <double>       (Optional, default 9)
 */
public class OnboardingMapComponent extends OnboardingPageComponent {
  private String start, end;
  private double zoom;

  public OnboardingMapComponent(JSONObject json) {
    super(json);
    // A missing start or end falls back to the default given here.
    this.start = JSONUtils.getStringWithNull(json, "start", "");
    this.end = JSONUtils.getStringWithNull(json, "end", "");
    // The zoom is 9 when "zoom" is missing or not a number.
    this.zoom = json.optDouble("zoom", 9);
  }

  public String getStart() { return start; }
  public String getEnd() { return end; }
  public double getZoom() { return zoom; }

  @Override public boolean isRequired() { return false; }
  @Override public Set<String> getVariables() { return new HashSet<>(); }
}
