/*
 * Builds chat channel records from the "data" array and indexes them by channel UID for direct
 * lookup. The list keeps the response order and every record, while the map is filled after the
 * list in a second pass.
 */
package com.gartavex.gartavex.data;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatChannelList {

    private ArrayList<Record> list;

    /**
     * Lookup by channel UID; shares the Record objects held in the list.
     */
    private HashMap<String, Record> map;


    public ChatChannelList(JSONObject json) {
        final JSONArray array = json.optJSONArray("data");

        list = new ArrayList<>();
        if (array != null) {
            for (int i = 0, len = array.length(); i < len; i++) {
                list.add(new Record(array.optJSONObject(i)));
            }
        }

        // When two records share a channel UID, the later one in the list replaces the earlier in
        // the map, so the map can hold fewer entries than the list.
        map = new HashMap<>();
        for (Record r : list) {
            map.put(r.getChannelUID(), r);
        }
    }


    public ArrayList<Record> getList() {
        return list;
    }

    public HashMap<String, Record> getChannelMap() {
        return map;
    }


    /**
     * One channel's summary: its work order id, unread count, the index of the last consumed
     * message, and host and client strings.
     */
    public static class Record {

        private int workOrderID;

        private String channelUID;

        private int unreadMessagesCount;

        private long lastConsumedMessageIndex;

        private String host;

        private String client;


        /**
         * Package-private, so only this file builds records; missing numbers become 0 and missing
         * strings null.
         */
        Record(JSONObject json) {
            workOrderID = json.optInt("work_order_id");
            channelUID = JSONUtils.getStringWithNull(json, "channel_uid");
            unreadMessagesCount = json.optInt("unread_messages_count");
            lastConsumedMessageIndex = json.optLong("last_consumed_message_index");
            host = JSONUtils.getStringWithNull(json, "host");
            client = JSONUtils.getStringWithNull(json, "client");
        }


        public String getChannelUID() {
            return channelUID;
        }

        public int getUnreadMessagesCount() {
            return unreadMessagesCount;
        }

        public int getWorkOrderID() {
            return workOrderID;
        }

        public long getLastConsumedMessageIndex() {
            return lastConsumedMessageIndex;
        }

        public String getHost() {
            return host;
        }

        public String getClient() {
            return client;
        }

    }

}
