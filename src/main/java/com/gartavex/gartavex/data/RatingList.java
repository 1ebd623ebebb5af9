/*
 * Parses a paged response into a list of Rating objects plus optional links and metadata. Each
 * element of the "data" array that is a JSON object is passed whole to Rating, which reads its own
 * nested "data" object. Elements that are not objects are skipped.
 */
package com.gartavex.gartavex.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RatingList {

    private ArrayList<Rating> ratings;
    private Links links;
    private MetaData metaData;

    public RatingList(JSONObject jsonObject) {
        ratings = new ArrayList<>();
        // Links and metadata stay null when their keys are absent, while the list always exists
        // and may be empty.
        links = null;
        metaData = null;

        JSONArray data = jsonObject.optJSONArray("data");
        if (data != null) {
            int length = data.length();

            for (int i = 0; i < length; i++) {
                JSONObject rawData = data.optJSONObject(i);
                if (rawData == null)
                    continue;

                // create a valid Rating object
                Rating ratingData = new Rating(rawData);
                ratings.add(ratingData);
            }
        }

        JSONObject linksJSON = jsonObject.optJSONObject("links");
        if (linksJSON != null) {
            links = new Links(linksJSON);
        }

        JSONObject metaJSON = jsonObject.optJSONObject("meta");
        if (metaJSON != null)
            metaData = new MetaData(metaJSON);
    }

    public ArrayList<Rating> getRatings() {
        return ratings;
    }

    public Links getLinks() {
        return links;
    }

    public MetaData getMetaData() {
        return metaData;
    }

}
