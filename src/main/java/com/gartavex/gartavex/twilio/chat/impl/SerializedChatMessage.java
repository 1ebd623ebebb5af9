/*
 * A chat message restored from a binary stream. write stores any IChatMessage in the layout the
 * DataInput constructor reads back. The layout is: version short, message ID, date in millis, MIME
 * type, message SID, media SID, user SID, the body only for text-type messages, then the
 * participant SID. Type codes come from the MIME type: 0 for text or empty, 1 for video, 2 for
 * image, 3 for anything else. getMessage returns the body only for type 0 and a placeholder
 * otherwise.
 */
package com.gartavex.gartavex.twilio.chat.impl;

import com.gartavex.gartavex.twilio.chat.IChatMessage;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

public class SerializedChatMessage extends AbstractChatMessage {

    // Object Properties
    private static final short SERIALIZATION_VERSION = 2;
    private final long messageID;
    private final Date date;
    private final String mimeType;
    private final String messageSID;
    private final String mediaSID;
    private final String userSID;
    private final String message;
    private final String participantSID;

    // Reads a message in the format produced by write()
    SerializedChatMessage(DataInput input) throws IOException {
        short version = input.readShort();

        // A record written with any other version fails here, so changing SERIALIZATION_VERSION
        // makes earlier stored records unreadable.
        if (version != SERIALIZATION_VERSION) {
            throw new IOException("Version Error");
        }

        messageID = input.readLong();
        date = new Date(input.readLong());
        mimeType = input.readUTF();
        messageSID = input.readUTF();
        mediaSID = input.readUTF();
        userSID = input.readUTF();

        // mimeType is already assigned at this point, so getType gives the same answer write used,
        // and the body is read exactly when it was written.
        if (getType() == 0) {
            message = input.readUTF();
        } else {
            message = "";
        }
        participantSID = input.readUTF();
    }

    // Writes a message; the body is only stored for text messages
    static void write(DataOutput output, IChatMessage message) throws IOException {
        output.writeShort(SERIALIZATION_VERSION);
        output.writeLong(message.getMessageID());
        output.writeLong(message.getDate().getTime());
        output.writeUTF(message.getMimeType());
        output.writeUTF(message.getMessageSID());
        output.writeUTF(message.getMediaSID());
        output.writeUTF(message.getUserID());
        // This check must match the reader's getType check, or the fields after it would be read
        // out of place.
        if (message.getType() == 0) {
            output.writeUTF(message.getMessage());
        }
        String participantSID = message.getParticipantSID();
        // A null participant is stored as an empty string, so after a round trip getParticipantSID
        // returns an empty string, not null.
        output.writeUTF(participantSID == null ? "" : participantSID);
    }


    @Override
    public byte getType() {
        String mimeType = getMimeType();
        // For example, "image/png" gives 2, "video/mp4" gives 1, and "application/pdf" gives 3.
        if (mimeType.isEmpty()) {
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
        return 3;
    }

    @Override
    public long getMessageID() {
        return messageID;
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
    public String getUserID() {
        return userSID;
    }

    @Override
    public String getParticipantSID() {
        return participantSID;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public String getMessage() {
        switch (getType()) {
            case 0:
                return message;
            case 2:
                return "[Image]";
            case 3:
                return "[File]";
            case 1:
                return "[Video]";
        }
        return "[File]";
    }


    @Override
    public String getMimeType() {
        return mimeType;
    }
}
