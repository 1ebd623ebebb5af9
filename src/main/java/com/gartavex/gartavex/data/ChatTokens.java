/*
 * Pulls the access token from a "data" object; if that object is missing the token stays null.
 */
package com.gartavex.gartavex.data;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class ChatTokens {

    private String accessToken;


    public ChatTokens(JSONObject json) {
        json = json.optJSONObject("data");
        if (json != null) {
            accessToken = JSONUtils.getStringWithNull(json, "access_token");
        }
    }


    public String getAccessToken() {
        return accessToken;
    }

}
