/*
 * Builds a CommunityTopic for each JSON object in the response's "data" array. Other entries are
 * skipped, and a missing array gives an empty, non-null array.
 */
package com.gartavex.gartavex.data.community;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A work order's topics read from the "data" array of a response.
 */
public class CommunityTopics {
    public final CommunityTopic[] topics;

    public CommunityTopics(JSONObject obj) {
        ArrayList<CommunityTopic> topics = new ArrayList<>();
        JSONArray array = obj.optJSONArray("data");
        if (array != null) {
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    // Order follows the server's array, and skipped entries leave no gaps.
                    topics.add(new CommunityTopic(o));
                }
            }
        }
        this.topics = topics.toArray(new CommunityTopic[0]);
    }
}
