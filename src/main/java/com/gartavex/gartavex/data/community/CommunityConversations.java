/*
 * Builds an array of CommunityConversation from the response's "data" array and skips entries that
 * are not JSON objects. A missing "data" array gives an empty array, so conversations is never
 * null.
 */
package com.gartavex.gartavex.data.community;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list of conversations read from the "data" array of a response.
 */
public class CommunityConversations {
    public final CommunityConversation[] conversations;

    public CommunityConversations(JSONObject obj) {
        ArrayList<CommunityConversation> conversations = new ArrayList<>();
        JSONArray array = obj.optJSONArray("data");
        if (array != null) {
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    conversations.add(new CommunityConversation(o));
                }
            }
        }
        // Collected in a list first, because the number of usable entries is known only after the
        // loop.
        this.conversations = conversations.toArray(new CommunityConversation[0]);
    }
}
