/*
 * Parses a benefits category response into the public data array, one BenefitsCategory per JSON
 * object under "data", in the response's order.
 */
package com.gartavex.gartavex.data.relocationbenefits;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class BenefitsCategories {
    public final BenefitsCategory[] data;

    public BenefitsCategories(JSONObject json) {
        ArrayList<BenefitsCategory> categoryList = new ArrayList<>();

        // Categories come as an array under "data"; non-object entries are dropped.
        JSONArray attributesList = json.optJSONArray("data");

        if (attributesList != null) {
            for (int i = 0; i < attributesList.length(); i++) {
                JSONObject attributes = attributesList.optJSONObject(i);
                if (attributes != null) {
                    categoryList.add(new BenefitsCategory(attributes));
                }
            }
        }
        // With no "data" array the loop never runs, so data is an empty array rather than null and
        // callers can iterate it without a check.
        this.data = categoryList.toArray(new BenefitsCategory[categoryList.size()]);
    }
}
