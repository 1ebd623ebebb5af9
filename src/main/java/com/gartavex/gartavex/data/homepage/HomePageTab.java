/*
 * Parses one home-page tab: its title, code and order, plus the groups it contains, each built by
 * HomePageGroup, which in turn builds and sorts its components.
 */
package com.gartavex.gartavex.data.homepage;

import androidx.annotation.NonNull;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomePageTab {

    //region internal members

    public final String title;

    public final String code;

    public final int order;

    public final HomePageGroup[] groups;

    //endregion

    //regions constructors

    public HomePageTab(@NonNull JSONObject tab) {

        this.title = JSONUtils.getStringWithNull(tab, "title");
        this.code = JSONUtils.getStringWithNull(tab, "code");
        // Stored but not used for sorting here; unlike components within a group, groups are not
        // reordered in this class.
        this.order = tab.optInt("order");

        final List<HomePageGroup> items = new ArrayList<>();
        JSONArray groupsArray = tab.optJSONArray("groups");

        if (groupsArray != null) {
            for (int i = 0; i < groupsArray.length(); i++) {

                JSONObject object = groupsArray.optJSONObject(i);

                // Non-object entries in "groups" are dropped, and group order follows the JSON
                // array order.
                if (object != null) {
                    HomePageGroup item = new HomePageGroup(object);

                    items.add(item);
                }
            }
        }

        groups = items.toArray(new HomePageGroup[items.size()]);

    }

    //endregion

}
