/*
 * Turns a response into an InboxDataItem for each object in its "data" array, keeping the array's
 * order.
 */
package com.gartavex.gartavex.data.inbox;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Inbox items read from the "data" array of a response; items is always non-null.
 */
public class InboxData {

    public final InboxDataItem[] items;

    public InboxData(@NonNull JSONObject json) {

        final List<InboxDataItem> items = new ArrayList<>();
        final JSONArray array = json.optJSONArray("data");

        // A missing or non-array "data" leaves the list empty, and entries that are not objects
        // are skipped, so items may be shorter than the JSON array.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {

                final JSONObject object = array.optJSONObject(i);

                if (object != null) {
                    items.add(new InboxDataItem(object));
                }
            }
        }

        this.items = items.toArray(new InboxDataItem[0]);
    }
}
