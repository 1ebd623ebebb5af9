/*
 * Parses a named group of home-page components from JSON and keeps them sorted by their order
 * field; HomePageTab builds one group per entry in its "groups" array.
 */
package com.gartavex.gartavex.data.homepage;

import androidx.annotation.NonNull;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomePageGroup {

    //region internal members

    public final String group;

    public final HomePageComponent[] components;

    //endregion

    //regions constructors

    public HomePageGroup(@NonNull JSONObject group) {

        this.group = JSONUtils.getStringWithNull(group, "group");

        final List<HomePageComponent> components = new ArrayList<>();
        JSONArray componentsArray = group.optJSONArray("components");

        if (componentsArray != null) {
            for (int i = 0; i < componentsArray.length(); i++) {

                // Entries that are not JSON objects are skipped rather than failing the whole
                // group.
                JSONObject object = componentsArray.optJSONObject(i);

                if (object != null) {
                    HomePageComponent item = new HomePageComponent(object);

                    components.add(item);
                }
            }
        }

        // Sorts ascending by order; List.sort is stable, so components sharing an order keep their
        // JSON sequence, e.g. orders 2, 1a, 1b become 1a, 1b, 2.
        components.sort((component, other) -> component.order - other.order);

        this.components = components.toArray(new HomePageComponent[components.size()]);

    }

    //endregion

}
