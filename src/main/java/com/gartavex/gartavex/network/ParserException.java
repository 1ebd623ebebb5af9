package com.gartavex.gartavex.network;

import java.io.IOException;

/**
 * Encapsulate as much data as we can from a parser exception so that we can report it back to Firebase,
 * and help us debug network issues
 */
public class ParserException extends IOException {

    /**
     * The raw body that failed to parse, added to toString so it appears in reports.
     */
    private String msgBody;

    public ParserException(String message, String msgBody, Throwable cause) {
        super(message, cause);

        this.msgBody = msgBody;
    }

    public String getMessageBody() {
        return this.msgBody;
    }

    @Override
    public String toString() {
        return super.toString() + " -- " + this.msgBody;
    }
}
