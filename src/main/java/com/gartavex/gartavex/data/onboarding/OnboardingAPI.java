/*
 * Holds the id and url of one API entry read from JSON. The constructor is package-private, so
 * instances come from this package, as Onboarding builds its sources and sinks.
 */
package com.gartavex.gartavex.data.onboarding;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class OnboardingAPI {
    private String id;

    OnboardingAPI(JSONObject jsonObject) {
        id = JSONUtils.getStringWithNull(jsonObject, "id");
        url = JSONUtils.getStringWithNull(jsonObject, "url");
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    private String url;
}
