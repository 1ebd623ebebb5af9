package com.gartavex.gartavex.data.homepage;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The home page layout: its tabs, read from the "data" array of a response and kept ordered.
 */
public class HomePage {

    //region internal members

    public final HomePageTab[] tabs;

    //endregion

    //regions constructors

    public HomePage(@NonNull JSONObject json) {

        // Collected in a list first because the sort needs every tab before the array is made;
        // List.sort is stable, so tabs with equal order keep the server's order.
        final List<HomePageTab> tabs = new ArrayList<>();
        JSONArray tabsArray = json.optJSONArray("data");

        if (tabsArray != null) {
            for (int i = 0; i < tabsArray.length(); i++) {

                JSONObject object = tabsArray.optJSONObject(i);

                if (object != null) {
                    tabs.add(new HomePageTab(object));
                }
            }
        }

        // Sorted ascending by order, as HomePageGroup sorts its components.
        tabs.sort((tab, other) -> tab.order - other.order);

        // Always non-null, possibly empty.
        this.tabs = tabs.toArray(new HomePageTab[tabs.size()]);

    }

    //endregion

}
