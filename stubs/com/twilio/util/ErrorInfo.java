// Stand-in for com.twilio.util.ErrorInfo of the Twilio Conversations Android SDK (not served
// here): the error the in-process Conversations stand-in reports to its listeners.
package com.twilio.util;

public class ErrorInfo {

    private final int status;
    private final int code;
    private final String message;

    public ErrorInfo(int status, int code, String message) {
        this.status = status;
        this.code = code;
        this.message = message;
    }

    /** HTTP-like status of the failure, e.g. 401 for a bad token, 404 for an unknown SID. */
    public int getStatus() {
        return status;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ErrorInfo(" + status + ", " + code + ", " + message + ")";
    }
}
