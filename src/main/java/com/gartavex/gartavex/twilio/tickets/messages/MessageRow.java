/*
 * A row wrapping one chat message, typed RECEIVEMESSAGE or SENDMESSAGE by the constructor flag.
 * Two message rows match when their types match and their messages carry the same message SID
 * text. This lets the diff keep an existing row when the queue returns a different object for the
 * same message.
 */
package com.gartavex.gartavex.twilio.tickets.messages;

import com.gartavex.gartavex.twilio.chat.IChatMessage;

public class MessageRow extends Row {
    public final IChatMessage message;
    private final Type type;

    public MessageRow(IChatMessage _message, boolean receiverType) {
        message = _message;
        type = receiverType ? Type.RECEIVEMESSAGE : Type.SENDMESSAGE;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MessageRow)) return false;

        MessageRow that = (MessageRow) o;

        if (type != that.type) return false;
        if (message == that.message) return true; // null objects are equal

        if (message == null) return false;
        if (that.message == null) return false;

        // contentEquals compares characters, so SIDs held in different String instances still
        // match.
        return message.getMessageSID().contentEquals(that.message.getMessageSID());
    }

    @Override
    public int hashCode() {
        int result = message != null ? message.getMessageSID().hashCode() : 0;
        result = 31 * result + type.hashCode();
        return result;
    }
}
