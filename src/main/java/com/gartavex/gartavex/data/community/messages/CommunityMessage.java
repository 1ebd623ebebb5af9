/*
 * Maps one chat message JSON record onto the AbstractChatMessage accessors. The constructor copies
 * ids, dates, body, sender and index, and takes media details only from the first element of the
 * "media" array. getType then classifies the message from its MIME type. getMessageID returns the
 * numeric index, which CommunityMessages uses to order messages.
 */
package com.gartavex.gartavex.data.community.messages;

import com.gartavex.gartavex.twilio.chat.impl.AbstractChatMessage;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityMessage extends AbstractChatMessage {
    private final String conversationSID;
    private final String messageSID;
    private final String participantSID;
    private final Date dateCreated;
    private final Date dateUpdated;
    private final String message;
    private final String userID;
    private final long index;

    /**
     * Only the first media record of a message is used.
     */
    private final String mediaSID;
    private final String mimeType;
    private final String filename;

    CommunityMessage(JSONObject data) {
        this.conversationSID = JSONUtils.getStringWithNull(data, "conversation_sid");
        this.messageSID = JSONUtils.getStringWithNull(data, "sid");
        this.participantSID = JSONUtils.getStringWithNull(data, "participant_sid");
        this.dateCreated = JSONUtils.getDate(data, "date_created");
        this.dateUpdated = JSONUtils.getDate(data, "date_updated");
        this.message = JSONUtils.getStringWithNull(data, "body");
        this.userID = JSONUtils.getStringWithNull(data, "from");
        // A missing index becomes 0, so such a message sorts ahead of any message with a positive
        // index.
        this.index = data.optLong("index", 0);

        JSONArray media = data.optJSONArray("media");
        // With no media the message is plain text: mimeType "text/plain" and no media SID or
        // filename. With media present but no content_type, mimeType is null, which getType also
        // treats as text.
        if (media != null && media.length() >= 1) {
            JSONObject mediaDetails = media.optJSONObject(0);
            this.mediaSID = JSONUtils.getStringWithNull(mediaDetails, "sid");
            this.mimeType = JSONUtils.getStringWithNull(mediaDetails, "content_type");
            this.filename = JSONUtils.getStringWithNull(mediaDetails, "filename");
        } else {
            this.mediaSID = null;
            this.mimeType = "text/plain";
            this.filename = null;
        }
    }

    // 0 = text, 1 = video, 2 = image, 3 = other file
    @Override
    public byte getType() {
        // Only the top-level prefix is checked: "image/png" gives TYPE_IMAGE, "video/mp4" gives
        // TYPE_VIDEO and "text/html" gives TYPE_TEXT. "application/pdf" or any other prefix falls
        // through to TYPE_FILE. The match is case-sensitive, so "Image/png" is also TYPE_FILE.
        String mimeType = getMimeType();
        if (mimeType == null || mimeType.isEmpty()) {
            return TYPE_TEXT;
        }
        // MIME type has the form "<top-level type>/<subtype>"
        if (mimeType.startsWith("text/")) {
            return TYPE_TEXT;
        } else if (mimeType.startsWith("image/")) {
            return TYPE_IMAGE;
        } else if (mimeType.startsWith("video/")) {
            return TYPE_VIDEO;
        }
        return TYPE_FILE;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public Date getDate() {
        return dateCreated;
    }

    /**
     * The numeric index serves as the message ID; the string sid is returned separately by
     * getMessageSID.
     */
    @Override
    public long getMessageID() {
        return index;
    }

    @Override
    public String getMessageSID() {
        return messageSID;
    }

    @Override
    public String getMediaSID() {
        return mediaSID;
    }

    @Override
    public String getParticipantSID() {
        return participantSID;
    }

    @Override
    public String getUserID() {
        return userID;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public String getFilename() {
        return filename;
    }
}
