/*
 * Fixed plain-text chat message whose author is the system identity "system-gartavex", with no
 * URLs, empty SID strings and message ID -1. ClosedTicketChannel.getMessageByIndex matches on that
 * ID. getDate builds a new Date on each call, so the timestamp is the time of the call, not the
 * time of creation.
 */
package com.gartavex.gartavex.twilio.tickets.closedticket;

import com.gartavex.gartavex.twilio.chat.IChatMessage;

import java.util.Date;

public class FakeMessage implements IChatMessage {
    private String message;

    public FakeMessage(String message) {
        this.message = message;
    }

    public String getMimeType() {
        return "text/plain";
    }

    public Date getDate() {
        return new Date();
    }

    @Override
    public String getMessageSID() {
        return "";
    }

    @Override
    public String getMediaSID() {
        return "";
    }

    @Override
    public String getParticipantSID() {
        return "";
    }

    @Override
    public String getUserID() {
        return "system-gartavex";
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public CharSequence[] getURLs() {
        return new CharSequence[0];
    }

    @Override
    public long getMessageID() {
        return -1;
    }

    @Override
    public byte getType() {
        return 0;
    }
}
