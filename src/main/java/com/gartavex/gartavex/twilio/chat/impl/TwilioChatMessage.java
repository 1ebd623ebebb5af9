/*
 * Adapts a conversations Message to IChatMessage. The creation date is parsed once, and every
 * other field is read from the wrapped message on each call. The first attached media decides the
 * media SID and MIME type. With no media, the MIME type is "text/plain", so the message is type 0
 * and getMessage returns the body.
 */
package com.gartavex.gartavex.twilio.chat.impl;

import com.gartavex.gartavex.utils.DateTimeUtils;
import com.twilio.conversations.Media;
import com.twilio.conversations.Message;

import java.util.Date;
import java.util.List;

public class TwilioChatMessage extends AbstractChatMessage {

    // Object Properties
    Message twilioMessage;
    /**
     * Parsed once in the constructor from the message's ISO creation timestamp, instead of on
     * every getDate call.
     */
    private Date date;

    public TwilioChatMessage(Message twilioMessage) {
        date = DateTimeUtils.parseISODateTime(twilioMessage.getDateCreated());
        this.twilioMessage = twilioMessage;
    }


    @Override
    public String getUserID() {
        return twilioMessage.getAuthor();
    }

    @Override
    public String getParticipantSID() {
        return twilioMessage.getParticipantSid();
    }

    @Override
    public long getMessageID() {
        // The message index within the conversation is used as the numeric message ID.
        return twilioMessage.getMessageIndex();
    }

    @Override
    public String getMessageSID() {
        return twilioMessage.getSid();
    }

    @Override
    public String getMediaSID() {
        List<Media> mediaList = twilioMessage.getAttachedMedia(); // only the first entry is used

        // Empty string when no media is attached, so SerializedChatMessage.write can store it with
        // writeUTF.
        String mediaSID = "";
        if (mediaList != null && mediaList.size() > 0) {
            Media media = mediaList.get(0);
            mediaSID = media.getSid();
        }
        return mediaSID;
    }

    @Override
    public byte getType() {
        String mimeType = getMimeType();
        if (mimeType.isEmpty()) {
            // Uses the same code mapping as SerializedChatMessage, so a message keeps its type
            // after being cached and read back.
            return 0;
        }

        if (mimeType.startsWith("text/")) {
            return 0;
        }
        if (mimeType.startsWith("image/")) {
            return 2;
        }
        if (mimeType.startsWith("video/")) {
            return 1;
        }
        return 3;    }

    @Override
    public String getMimeType() {
        List<Media> mediaList = twilioMessage.getAttachedMedia(); // only the first entry is used

        // Default for messages without attachments, which makes them type 0 text messages.
        String mimeType = "text/plain";
        if (mediaList != null && mediaList.size() > 0) {
            Media media = mediaList.get(0);
            mimeType = media.getContentType();
        }
        return mimeType;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public String getMessage() {
        switch (getType()) {
            case 0:
                return twilioMessage.getBody();
            case 2:
                return "[Image]";
            case 3:
                return "[File]";
            case 1:
                return "[Video]";
        }
        return "[File]";
    }

}
