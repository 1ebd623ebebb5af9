package com.gartavex.gartavex.data.homesupport;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A policy tab's support categories, read from the "categories" array of the "data" object of a
 * response; categories is always non-null.
 */
public class Support {

    //region internal members

    public final SupportCategory[] categories;

    //endregion

    //regions constructors

    public Support(@NonNull JSONObject json) {

        final List<SupportCategory> categories = new ArrayList<>();
        final JSONObject data = json.optJSONObject("data");
        // A missing "data" object and a missing "categories" array both end as null here, so the
        // single check below covers both.
        final JSONArray array = (data == null) ? null : data.optJSONArray("categories");

        if (array != null) {
            for (int i = 0; i < array.length(); i++) {

                // Entries that are not objects are skipped; the rest keep the server's order.
                final JSONObject object = array.optJSONObject(i);

                if (object != null) {
                    categories.add(new SupportCategory(object));
                }
            }
        }

        this.categories = categories.toArray(new SupportCategory[categories.size()]);

    }

    //endregion

}
