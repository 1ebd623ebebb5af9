/*
 * Builds one immutable home-page component from a JSON object. Scalar fields are copied directly,
 * the nested "properties" object goes to HomePageProperty, and each entry of the "links" array
 * goes to HomePageLink. HomePageGroup creates these and sorts them by their order field. All
 * parsing happens in the constructor.
 */
package com.gartavex.gartavex.data.homepage;

import androidx.annotation.NonNull;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomePageComponent {

    //region internal members

    public final String title;

    public final int order;

    public final String height;

    public final String size;

    public final String reference;

    public final String description;

    public final String code;

    public final String onCompleteEvent;

    public final HomePageProperty properties;

    public final HomePageLink[] links;

    /**
     * Not final, unlike the other fields, so code holding the component can reassign it after
     * parsing.
     */
    public int id;

    //endregion

    //regions constructors

    public HomePageComponent(@NonNull JSONObject json) {

        // optInt yields 0 when the key is absent or not numeric, so a missing id or order both
        // read as 0.
        this.id = json.optInt("id");
        this.order = json.optInt("order");
        this.title = JSONUtils.getStringWithNull(json, "title");
        this.height = JSONUtils.getStringWithNull(json, "height");
        this.size = JSONUtils.getStringWithNull(json, "size");
        this.reference = JSONUtils.getStringWithNull(json, "reference");
        this.description = JSONUtils.getStringWithNull(json, "description");
        this.code = JSONUtils.getStringWithNull(json, "code");
        this.onCompleteEvent = JSONUtils.getStringWithNull(json, "on_complete_event");

        JSONObject propertiesObject =  json.optJSONObject("properties");

        // Properties stay null when the key is missing or holds a non-object, so callers must
        // check before use.
        if (propertiesObject != null) {
            properties = new HomePageProperty(propertiesObject);
        }
        else {
            properties = null;
        }

        final List<HomePageLink> links = new ArrayList<>();
        JSONArray linksArray = json.optJSONArray("links");

        if (linksArray != null) {
            for (int i = 0; i < linksArray.length(); i++) {

                // Non-object entries in "links" are skipped, and the resulting array is empty
                // rather than null when there are none.
                JSONObject object = linksArray.optJSONObject(i);

                if (object != null) {
                    HomePageLink item = new HomePageLink(object);

                    links.add(item);
                }
            }
        }

        this.links = links.toArray(new HomePageLink[links.size()]);

    }

    //endregion

}
