/*
 * Holds a map component's settings: two strings, start and end, and a zoom level. It writes no
 * variables and is never required.
 */
package com.gartavex.gartavex.data.onboarding.components;

import com.gartavex.gartavex.data.onboarding.OnboardingPageComponent;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class OnboardingMapComponent extends OnboardingPageComponent {

    private String start;
    private String end;
    private double zoom;

    public OnboardingMapComponent(JSONObject component) {
        super(component);

        start = JSONUtils.getStringWithNull(component, "start", "");
        // Both are read with "" passed as the extra argument to getStringWithNull.
        end = JSONUtils.getStringWithNull(component, "end", "");

        // zoom is 9 when the key is absent or not numeric.
        zoom = component.optDouble("zoom", 9);
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public double getZoom() {
        return zoom;
    }

    /**
     * New empty set each call, because start and end are not reported as variables here.
     */
    @Override
    public Set<String> getVariables() {
        return new HashSet<>();
    }

    @Override
    public boolean isRequired() {
        return false;
    }
}
