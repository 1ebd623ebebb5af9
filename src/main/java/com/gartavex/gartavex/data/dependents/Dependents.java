/*
 * Fills a list with one Dependent.create result for each object in the response's "data" array.
 * Non-object entries are skipped, and a missing array leaves the list empty rather than null.
 */
package com.gartavex.gartavex.data.dependents;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A work order's dependents read from the "data" array of a response.
 */
public class Dependents {
    public final ArrayList<Dependent> dependents;

    public Dependents(JSONObject json) {
        dependents = new ArrayList<>();
        JSONArray array = json.optJSONArray("data");
        if (array != null) {
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    dependents.add(Dependent.create(o));
                }
            }
        }
    }
}
