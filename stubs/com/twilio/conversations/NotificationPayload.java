// Stand-in for com.twilio.conversations.NotificationPayload of the Twilio Conversations Android SDK
// (not served here). Reads the FCM data map that Twilio's pushes carry; the in-process service
// queues such maps for registered FCM tokens (ConversationsService.takeNotifications).
//   twi_message_type  twilio.conversations.new_message | .added_to_conversation |
//                     .removed_from_conversation
//   conversation_sid, message_sid, message_index, author, twi_body ("author: body")
package com.twilio.conversations;

import java.util.HashMap;
import java.util.Map;

public class NotificationPayload {

    public enum Type {
        UNKNOWN,
        NEW_MESSAGE,
        ADDED_TO_CONVERSATION,
        REMOVED_FROM_CONVERSATION
    }

    private final Map<String, String> data;

    public NotificationPayload(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    public Type getType() {
        String type = data.get("twi_message_type");
        if ("twilio.conversations.new_message".equals(type))
            return Type.NEW_MESSAGE;
        if ("twilio.conversations.added_to_conversation".equals(type))
            return Type.ADDED_TO_CONVERSATION;
        if ("twilio.conversations.removed_from_conversation".equals(type))
            return Type.REMOVED_FROM_CONVERSATION;
        return Type.UNKNOWN;
    }

    public String getConversationSid() {
        return data.get("conversation_sid");
    }

    public String getMessageSid() {
        return data.get("message_sid");
    }

    /** -1 when the payload has no message index. */
    public long getMessageIndex() {
        String index = data.get("message_index");
        return index == null ? -1 : Long.parseLong(index);
    }

    public String getAuthor() {
        return data.get("author");
    }

    public String getBody() {
        return data.get("twi_body");
    }
}
