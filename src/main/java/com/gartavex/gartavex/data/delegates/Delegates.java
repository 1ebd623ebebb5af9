/*
 * Parses the "data" array of a JSON response into Delegate objects and groups them by status into
 * display buckets. The constructor fills the delegates field first and only then calls
 * groupDelegates, which reads that field, so the two assignments must stay in this order.
 */
package com.gartavex.gartavex.data.delegates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Delegates {
    public final Delegate[] delegates;
    public final TreeMap<String, Delegate[]> groups;

    public Delegates(JSONObject o) {
        JSONArray array = o.optJSONArray("data");

        ArrayList<Delegate> delegates = new ArrayList<>();
        if (array != null) {
            // Non-object entries are skipped, and a missing "data" array leaves delegates empty
            // rather than null.
            for (int i = 0; i < array.length(); i++) {
                o = array.optJSONObject(i);
                if (o != null) {
                    delegates.add(new Delegate(o));
                }
            }
        }
        this.delegates = delegates.toArray(new Delegate[delegates.size()]);
        groups = groupDelegates();
    }

    private TreeMap<String, Delegate[]> groupDelegates() {
        HashMap<String, ArrayList<Delegate>> hashmap = new HashMap<>();
        for (Delegate delegate : delegates) {
            String s;
            // A switch over a String throws NullPointerException when status is null, so a
            // missing status is switched as an empty string and lands in "Unknown".
            switch (delegate.status == null ? "" : delegate.status) {
                // Three statuses map to "Active" and two to "Invited"; any other value, including
                // an empty status, maps to "Unknown".
                case "logged_in":
                case "access_expired":
                case "invite_accepted":
                    s = "Active";
                    break;

                case "invite_sent":
                case "invite_unsent":
                    s = "Invited";
                    break;

                default:
                    s = "Unknown";
                    break;
            }
            if (!hashmap.containsKey(s)) {
                hashmap.put(s, new ArrayList<>());
            }
            ArrayList<Delegate> list = hashmap.get(s);
            list.add(delegate);
        }

        // The TreeMap orders keys alphabetically, so iteration gives Active, Invited, Unknown. A
        // bucket exists only if some delegate landed in it, and within a bucket delegates keep
        // their input order. For example, statuses logged_in, invite_sent, access_expired give
        // Active holding the first and third delegates and Invited holding the second.
        TreeMap<String, Delegate[]> result = new TreeMap<>();
        for (Map.Entry<String, ArrayList<Delegate>> entry : hashmap.entrySet()) {
            ArrayList<Delegate> delegates = entry.getValue();
            result.put(entry.getKey(), delegates.toArray(new Delegate[delegates.size()]));
        }

        return result;
    }
}
