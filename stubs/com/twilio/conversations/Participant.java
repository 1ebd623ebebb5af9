// Stand-in for com.twilio.conversations.Participant of the Twilio Conversations Android SDK (not
// served here): one member of a conversation in the in-process service, with its read index.
package com.twilio.conversations;

public class Participant {

    public enum UpdateReason {
        LAST_READ_MESSAGE_INDEX,
        LAST_READ_TIMESTAMP,
        ATTRIBUTES
    }

    final String sid;
    final String conversationSid;
    final String identity;
    volatile Long lastReadMessageIndex;
    volatile String lastReadTimestamp;

    Participant(String sid, String conversationSid, String identity) {
        this.sid = sid;
        this.conversationSid = conversationSid;
        this.identity = identity;
    }

    public String getSid() {
        return sid;
    }

    public String getIdentity() {
        return identity;
    }

    /** Null until the participant has read anything. */
    public Long getLastReadMessageIndex() {
        return lastReadMessageIndex;
    }

    public String getLastReadTimestamp() {
        return lastReadTimestamp;
    }
}
