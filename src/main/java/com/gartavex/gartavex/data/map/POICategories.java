/*
 * Builds a POICategory for each object in the response's "data" array, in order; a missing array
 * gives an empty result.
 */
package com.gartavex.gartavex.data.map;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Point-of-interest categories read from the "data" array of a response; always non-null.
 */
public class POICategories {
    public final POICategory[] categories;

    public POICategories(JSONObject json) {
        ArrayList<POICategory> categories = new ArrayList<>();
        JSONArray array = json.optJSONArray("data");
        if (array != null) {
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject o = array.optJSONObject(i);
                // Entries that are not objects, such as numbers or JSON nulls, are dropped instead
                // of failing the parse, so no slot holds null.
                if (o != null)
                    categories.add(new POICategory(o));
            }
        }
        this.categories = categories.toArray(new POICategory[0]);
    }
}
