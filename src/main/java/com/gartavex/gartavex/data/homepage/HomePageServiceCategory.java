package com.gartavex.gartavex.data.homepage;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service category tabs of a home page component, read from the "data" array of a response.
 */
public class HomePageServiceCategory {

    //region internal members

    public final HomePageServiceCategoryData[] tabs;

    //endregion

    //regions constructors

    public HomePageServiceCategory(@NonNull JSONObject json) {

        final List<HomePageServiceCategoryData> tabs = new ArrayList<>();
        // Unlike HomePage's tabs, these are not sorted and keep the server's order; entries that
        // are not objects are skipped.
        JSONArray array = json.optJSONArray("data");

        if (array != null) {
            for (int i = 0; i < array.length(); i++) {

                JSONObject object = array.optJSONObject(i);

                if (object != null) {
                    tabs.add(new HomePageServiceCategoryData(object));
                }
            }
        }

        // Always non-null, possibly empty.
        this.tabs = tabs.toArray(new HomePageServiceCategoryData[tabs.size()]);

    }

    //endregion

}
