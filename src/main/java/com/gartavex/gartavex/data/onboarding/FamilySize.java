/*
 * Reads adult and child counts from the nested "data" object; a count is 0 when that object or its
 * key is missing.
 */
package com.gartavex.gartavex.data.onboarding;

import org.json.JSONObject;

public class FamilySize {

    public final int adults;

    public final int children;

    public FamilySize(JSONObject jsonObject) {
        JSONObject dataObject = jsonObject.optJSONObject("data");
        if (dataObject != null) {
            adults = dataObject.optInt("adults", 0);
            children = dataObject.optInt("children", 0);
        } else {
            adults = 0;
            children = 0;
        }
    }
}
