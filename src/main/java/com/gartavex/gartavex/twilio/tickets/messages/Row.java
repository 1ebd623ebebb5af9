/*
 * The base for every timeline row: a type tag for rendering plus a rowID that the builder assigns
 * on each update.
 */
package com.gartavex.gartavex.twilio.tickets.messages;

public abstract class Row {

    public enum Type {
        DATE,
        SENDTIME,
        RECEIVETIME,
        SENDMESSAGE,
        RECEIVEMESSAGE,
        RECIEVERNAME,
        SENDERLINK,
        RECEIVERLINK,
    }




    public long rowID;
    abstract public Type getType();
}
