/*
 * Wraps a paged booking response: the "data" array goes to the parent's loader for sorting and
 * grouping, while "links" and "meta" become Links and MetaData objects, each null when its key is
 * missing.
 */
package com.gartavex.gartavex.data;

import org.json.JSONObject;

public class BookingList extends BookingListArray {

    private Links links = null;

    private MetaData metaData = null;


    public BookingList(JSONObject json) {
        loadFromJSONArray(json.optJSONArray("data"));

        final JSONObject linksJSON = json.optJSONObject("links");
        if (linksJSON != null) {
            links = new Links(linksJSON);
        }

        final JSONObject metaJSON = json.optJSONObject("meta");
        if (metaJSON != null) {
            metaData = new MetaData(metaJSON);
        }
    }


    public Links getLinks() {
        return links;
    }

    public MetaData getMetaData() {
        return metaData;
    }

}
