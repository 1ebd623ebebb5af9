/*
 * Parses a service category with its id, name, endpoint and a list of tags. It implements Tab,
 * with getIdent returning id and getName returning name, so it can be used wherever a Tab is
 * expected.
 */
package com.gartavex.gartavex.data.homepage;

import androidx.annotation.NonNull;

import com.gartavex.gartavex.data.homesupport.Tab;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomePageServiceCategoryData implements Tab {

    //region internal members

    public final int id;

    public final String name;

    public final String endpoint;

    public final HomePageServiceCategoryTag[] tags;

    //endregion

    //regions constructors

    public HomePageServiceCategoryData(@NonNull JSONObject data) {

        this.id = data.optInt("id");

        this.name = JSONUtils.getStringWithNull(data, "name");

        this.endpoint = JSONUtils.getStringWithNull(data, "endpoint");

        final JSONArray array = data.optJSONArray("tags");

        final List<HomePageServiceCategoryTag> tags = new ArrayList<>();

        // A missing "tags" key or non-object entries just give fewer tags, never an error; the
        // array is empty, not null, when none parse.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {

                JSONObject object = array.optJSONObject(i);

                if (object != null) {
                    tags.add(new HomePageServiceCategoryTag(object));
                }
            }
        }

        this.tags = tags.toArray(new HomePageServiceCategoryTag[tags.size()]);
    }

    /**
     * Returns the parsed id, which is 0 when the JSON had none.
     */
    @Override
    public int getIdent() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    //endregion


}
