/*
 * Holds one tag of a service category, parsed from a JSON object into id, name, slug and type;
 * HomePageServiceCategoryData builds one per tag entry.
 */
package com.gartavex.gartavex.data.homepage;

import androidx.annotation.NonNull;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class HomePageServiceCategoryTag {

    //region internal members

    public final int id;

    public final String name;

    public final String slug;

    public final String type;

    //endregion

    //regions constructors

    public HomePageServiceCategoryTag(@NonNull JSONObject data) {

        // A missing or non-numeric id reads as 0.
        this.id = data.optInt("id");

        this.name = JSONUtils.getStringWithNull(data, "name");

        this.slug = JSONUtils.getStringWithNull(data, "slug");

        this.type = JSONUtils.getStringWithNull(data, "type");

    }

    //endregion

}
