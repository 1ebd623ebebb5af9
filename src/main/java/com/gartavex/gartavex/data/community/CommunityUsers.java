package com.gartavex.gartavex.data.community;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Community users read from the "data" array of a response.
 */
public class CommunityUsers {
    public final CommunityUser[] users;

    /**
     * With requireUser, entries that carry no "user" profile are dropped, for lists that are shown
     * with the user's avatar and name.
     */
    public CommunityUsers(JSONObject obj, boolean requireUser) {
        // obj must be non-null; entries of "data" that are not objects are always skipped.
        ArrayList<CommunityUser> users = new ArrayList<>();
        JSONArray array = obj.optJSONArray("data");
        if (array != null) {
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    CommunityUser user = new CommunityUser(o);
                    // Without requireUser every object entry is kept, including those with no
                    // profile.
                    if (!requireUser || user.user != null) {
                        users.add(user);
                    }
                }
            }
        }
        // Always non-null; empty when "data" is missing.
        this.users = users.toArray(new CommunityUser[0]);
    }
}
