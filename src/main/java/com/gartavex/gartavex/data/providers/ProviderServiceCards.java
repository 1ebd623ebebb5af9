package com.gartavex.gartavex.data.providers;

import com.gartavex.gartavex.data.searchresult.DataResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cards of a service category, read from the "data" array of a response. Cards of an unknown
 * type, or custom maps with no features, are left out, so the array never holds null.
 */
public class ProviderServiceCards {
    private DataResult[] cards;

    public ProviderServiceCards(JSONObject json) {
        ArrayList<DataResult> cards = new ArrayList<>();
        JSONArray array = json.optJSONArray("data");
        if (array != null) {
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject o = array.optJSONObject(i);
                // Entries that are not objects are skipped before createFromJSON is tried.
                if (o == null)
                    continue;

                DataResult card = DataResult.createFromJSON(o);
                if (card != null)
                    cards.add(card);
            }
        }
        // Missing or empty "data" gives a zero-length array; getCards() hands out this same array,
        // so every caller shares it.
        this.cards = cards.toArray(new DataResult[0]);
    }

    public DataResult[] getCards() {
        return cards;
    }
}
