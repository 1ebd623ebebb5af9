/*
 * Builds a message list from a JSON response whose "data" array holds message objects. Each object
 * becomes a CommunityMessage, and the list is sorted ascending by message index. getMessages
 * returns the internal list itself, so a caller that modifies it changes this queue's contents.
 */
package com.gartavex.gartavex.data.community.messages;

import com.gartavex.gartavex.twilio.chat.IChatMessage;
import com.gartavex.gartavex.twilio.chat.IMessageQueue;
import com.gartavex.gartavex.twilio.community.ICommunity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityMessages implements IMessageQueue {
    private ICommunity community;
    private ArrayList<IChatMessage> messages;

    public CommunityMessages(ICommunity community, JSONObject data) {
        this.community = community;
        JSONArray messages = data.optJSONArray("data");

        this.messages = new ArrayList<>();
        if (messages != null) {
            int len = messages.length();
            for (int i=0; i < len; i++) {
                data = messages.optJSONObject(i);
                if (data != null) {
                    this.messages.add(new CommunityMessage(data));
                }
            }

            // Indexes 7, 3, 5 come out as 3, 5, 7. ArrayList.sort is stable, so messages with
            // equal indexes, such as two defaulted to 0, keep their order from the JSON array.
            this.messages.sort((lhs, rhs) -> {
                long lid = lhs.getMessageID();
                long rid = rhs.getMessageID();
                if (lid < rid) {
                    return -1;
                }
                if (lid > rid) {
                    return 1;
                }
                return 0;
            });

        }
    }

    @Override
    public ArrayList<IChatMessage> getMessages() {
        return this.messages;
    }

    @Override
    public ArrayList<IChatMessage> getNewMessagesAndClear() {
        return null;
    }

    @Override
    public int[] getUpdatedMessagesAndClear() {
        return null;
    }

    @Override
    public void markRead() {

    }
}
