package com.gartavex.gartavex.data.favorites;

import com.gartavex.gartavex.data.searchresult.DataResult;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One titled group of favorite cards. Cards of an unknown type, or custom maps with no features,
 * are left out, so data never holds null.
 */
public class FavoriteSection {
    private String title;
    private DataResult[] data;

    public FavoriteSection(JSONObject json) {
        title = JSONUtils.getStringWithNull(json, "title");

        ArrayList<DataResult> cards = new ArrayList<>();
        JSONArray array = json.optJSONArray("data");
        if (array != null) {
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject o = array.optJSONObject(i);
                // Entries that are not objects are skipped before any card is built.
                if (o == null)
                    continue;

                DataResult card = DataResult.createFromJSON(o);
                if (card != null)
                    cards.add(card);
            }
        }
        // An empty or missing "data" gives a zero-length array, never null, which
        // FavoriteList.isEmpty() reads through getData().
        data = cards.toArray(new DataResult[0]);
    }

    public String getTitle() {
        return title;
    }

    public DataResult[] getData() {
        return data;
    }
}
