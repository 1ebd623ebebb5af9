package com.gartavex.gartavex.data.map;

import com.gartavex.gartavex.data.searchresult.DataResult;
import com.gartavex.gartavex.data.searchresult.GuideResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The guide cards of the map drawer, read from the "data" array of a response; always non-null.
 */
public class POIGuides {
    public final DataResult[] guides;

    public POIGuides(JSONObject json) {
        ArrayList<DataResult> guides = new ArrayList<>();
        JSONArray array = json.optJSONArray("data");
        if (array != null) {
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject o = array.optJSONObject(i);
                // Every object becomes a GuideResult whatever its type, unlike
                // DataResult.createFromJSON elsewhere, so no object entry is dropped.
                if (o != null)
                    guides.add(new GuideResult(o));
            }
        }
        this.guides = guides.toArray(new DataResult[0]);
    }
}
