/*
 * Parses a benefits record response into the public data array, one BenefitsRecord per JSON object
 * under "data", in the response's order.
 */
package com.gartavex.gartavex.data.relocationbenefits;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class BenefitsList {
    public final BenefitsRecord[] data;

    public BenefitsList(JSONObject json) {
        ArrayList<BenefitsRecord> recordList = new ArrayList<>();

        // Records come as an array under "data"; non-object entries are dropped.
        JSONArray attributesList = json.optJSONArray("data");

        if (attributesList != null) {
            for (int i = 0; i < attributesList.length(); i++) {
                JSONObject attributes = attributesList.optJSONObject(i);
                if (attributes != null) {
                    recordList.add(new BenefitsRecord(attributes));
                }
            }
        }
        // Sized to the records kept, so skipped non-object entries leave no null slots; an absent
        // "data" array gives length zero.
        this.data = recordList.toArray(new BenefitsRecord[recordList.size()]);
    }
}
