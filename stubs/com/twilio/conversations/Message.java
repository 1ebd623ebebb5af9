// Stand-in for com.twilio.conversations.Message of the Twilio Conversations Android SDK (not served
// here): one message of a conversation in the in-process service.
package com.twilio.conversations;

import java.util.Collections;
import java.util.List;

public class Message {

    public enum UpdateReason {
        BODY,
        ATTRIBUTES
    }

    final String sid;
    final String conversationSid;
    final long index;
    final String author;
    final String participantSid;
    final String dateCreated;
    final List<Media> media;
    volatile String body;

    Message(String sid, String conversationSid, long index, String author, String participantSid,
            String dateCreated, String body, List<Media> media) {
        this.sid = sid;
        this.conversationSid = conversationSid;
        this.index = index;
        this.author = author;
        this.participantSid = participantSid;
        this.dateCreated = dateCreated;
        this.body = body;
        this.media = Collections.unmodifiableList(media);
    }

    public String getSid() {
        return sid;
    }

    public String getConversationSid() {
        return conversationSid;
    }

    public long getMessageIndex() {
        return index;
    }

    public String getAuthor() {
        return author;
    }

    public String getBody() {
        return body;
    }

    /** ISO 8601 in UTC with milliseconds, e.g. "2024-05-01T10:15:30.000Z", as the SDK gives it. */
    public String getDateCreated() {
        return dateCreated;
    }

    /** Null for a message the service itself wrote for an author who is no participant. */
    public String getParticipantSid() {
        return participantSid;
    }

    public List<Media> getAttachedMedia() {
        return media;
    }
}
