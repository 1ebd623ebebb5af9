/*
 * Parses a support category into its id, title, description and an array of SupportLink objects
 * built from the "links" entries.
 */
package com.gartavex.gartavex.data.homesupport;

import androidx.annotation.NonNull;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportCategory {

    //region internal members

    public final int id;

    public final String title;

    public final String description;

    public final SupportLink[] links;

    //endregion

    //regions constructors

    public SupportCategory(@NonNull JSONObject category) {

        this.id = category.optInt("id");

        this.title = JSONUtils.getStringWithNull(category, "title");

        this.description = JSONUtils.getStringWithNull(category, "description");

        final List<SupportLink> support_links = new ArrayList<>();
        final JSONArray linksArray = category.optJSONArray("links");

        if (linksArray != null) {

            // Length is read once before the loop; the array is not changed while iterating.
            final int length = linksArray.length();

            for (int i = 0; i < length; i++) {

                final JSONObject object = linksArray.optJSONObject(i);

                // Non-object entries are skipped, so links can be shorter than the JSON array, and
                // it is empty rather than null when "links" is missing.
                if (object != null) {
                    support_links.add(new SupportLink(object));
                }
            }
        }

        //noinspection ToArrayCallWithZeroLengthArrayArgument
        this.links = support_links.toArray(new SupportLink[0]);

    }

    //endregion

}
