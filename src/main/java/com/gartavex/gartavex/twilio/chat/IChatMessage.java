/*
 * Read-only view of one chat message: its IDs, sender, text and date, a byte type from the
 * constants below, and its media details and URLs.
 */
package com.gartavex.gartavex.twilio.chat;

import java.util.Date;

public interface IChatMessage {

    final byte TYPE_TEXT = 0;
    final byte TYPE_VIDEO = 1;
    final byte TYPE_IMAGE = 2;
    final byte TYPE_FILE = 3;

    long getMessageID();
    String getMessageSID();
    String getParticipantSID();
    String getUserID();
    String getMessage();
    Date getDate();
    byte getType();
    String getMediaSID();
    String getMimeType();
    CharSequence[] getURLs();
}
