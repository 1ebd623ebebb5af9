/*
 * Reads a rating's id, score and comment from the object nested under "data", not from the top
 * level of the given JSON; missing numbers default to 0.
 */
package com.gartavex.gartavex.data;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class Rating {

    private int id;
    private int rating;
    private String comment;

    public Rating(JSONObject jsonObject) {

        JSONObject rawData = jsonObject.optJSONObject("data");

        this.id = rawData.optInt("id");
        this.rating = rawData.optInt("rating");
        this.comment = JSONUtils.getStringWithNull(rawData, "comment");
    }

    public int getId() {
        return id;
    }

    public int getRating() {
        return rating;
    }

    public String getComment() {
        return comment;
    }
}
